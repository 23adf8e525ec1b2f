/*
 * Stand-in for the phone's OpenGL ES, which Robolectric lacks: a GL10 (a java.lang.reflect.Proxy)
 * that draws nothing. It hands out texture names from glGenTextures and records what would be
 * drawn: every call's name, the last glRotatef's angle, and for each glDrawArrays the bound texture
 * and the vertex array. Like the phone's binding, the pointer calls take only direct buffers.
 */
package com.lanvenix.ilightr.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class RecordingGL10 implements InvocationHandler {

    public static class Draw {
        public final int texture;
        /** the vertex array given to glVertexPointer, size floats a vertex */
        public final float[] vertices;
        public final int size;

        Draw(int texture, float[] vertices, int size) {
            this.texture = texture;
            this.vertices = vertices;
            this.size = size;
        }
    }

    public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, this);
    public final List<String> calls = new ArrayList<String>();
    public final List<Draw> draws = new ArrayList<Draw>();
    public float rotation;

    private int nextTexture = 1;
    private int boundTexture;
    private float[] vertices = new float[0];
    private int vertexSize;

    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        calls.add(name);
        if (name.endsWith("Pointer") && !((Buffer) args[3]).isDirect()) {
            throw new IllegalArgumentException("Must use a native order direct Buffer");
        }
        if (name.equals("glGenTextures")) {
            int[] names = (int[]) args[1];
            for (int i = 0; i < (Integer) args[0]; i++) {
                names[(Integer) args[2] + i] = nextTexture++;
            }
        } else if (name.equals("glBindTexture")) {
            boundTexture = (Integer) args[1];
        } else if (name.equals("glVertexPointer")) {
            FloatBuffer buffer = ((FloatBuffer) args[3]).duplicate();
            buffer.rewind();
            vertices = new float[buffer.remaining()];
            buffer.get(vertices);
            vertexSize = (Integer) args[0];
        } else if (name.equals("glRotatef")) {
            rotation = (Float) args[0];
        } else if (name.equals("glDrawArrays")) {
            draws.add(new Draw(boundTexture, vertices, vertexSize));
        }
        Class<?> type = method.getReturnType();
        return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
    }

    public void clear() {
        calls.clear();
        draws.clear();
    }
}
