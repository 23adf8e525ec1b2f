/*
 * Holds one lighter case: artwork, points and angles parsed once from a pack's lighter element,
 * plus live lid and sparker angles and velocities in public fields that callers step each frame.
 * The lid checks compare lidRotation with the pack's springAngle and maxAngle, and state is a bit
 * set that callers replace, extend or test. Each image getter decodes afresh, from dir for a
 * downloaded pack or from drawables when dir is null.
 */
package com.lanvenix.ilightr.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;

/**
 * One lighter case, read from a lighter element of a case pack, and its state as bit flags: 2
 * closed, 4 lid swiped part-open, 8 lid springing open, 16 lid closing, 32 open, 64 a spark that
 * lights, 128 flame burning. Images name drawables, or PNG files in dir for a downloaded pack.
 */
public class Lighter {

	public String name;

	/**
	 * Degrees; 0 is shut and positive is open, so counterclockwise turns open the lid.
	 */
	public float lidRotation;
	/**
	 * Nothing in this class adds it to lidRotation.
	 */
	public float lidVelocity;
	public float sparkerRotation;
	public float sparkerRotationVelocity;

	public PointF bodyPosition;
	public PointF lidPosition;
	public PointF lidPivotOffset;
	public PointF sparkerPosition;
	public PointF sparksEmissionPos;
	public float sparksEmissionAngle;
	public PointF[] sparksHoleEmissions;

	/**
	 * Image names; a null sparkerHighlightImage is a skin without a highlight.
	 */
	public String sparkerHighlightImage;
	private String bodyImage;
	private String lidImage;
	private String fullImage;
	private String sparkerImage;
	private String sparkImage;
	private String flameImage;

	private boolean rightSideLidHinge;
	private float springAngle;
	private float maxAngle;

	private int state;

	private Context context;
	private File dir;

	/**
	 * The parser must sit on the lighter start tag; a missing numeric or point attribute makes
	 * this throw.
	 */
	public Lighter(Context context, File dir, XmlPullParser parser) {
		this.context = context;
		this.dir = dir;

		name = parser.getAttributeValue(null, "name");
		bodyImage = parser.getAttributeValue(null, "body");
		lidImage = parser.getAttributeValue(null, "lid");
		fullImage = parser.getAttributeValue(null, "full");
		sparkerImage = parser.getAttributeValue(null, "sparker");
		sparkerHighlightImage = parser.getAttributeValue(null, "sparkerHighlight");
		sparkImage = parser.getAttributeValue(null, "spark");
		flameImage = parser.getAttributeValue(null, "flame");

		// Boolean.parseBoolean gives false when the attribute is missing or is anything but "true"
		// in any letter case, so the hinge defaults to the left.
		rightSideLidHinge = Boolean.parseBoolean(parser.getAttributeValue(null, "rightHinge"));
		springAngle = Float.parseFloat(parser.getAttributeValue(null, "springAngle"));
		maxAngle = Float.parseFloat(parser.getAttributeValue(null, "maxAngle"));

		bodyPosition = toPoint(parser.getAttributeValue(null, "bodyPosition"));
		lidPosition = toPoint(parser.getAttributeValue(null, "lidPosition"));
		lidPivotOffset = toPoint(parser.getAttributeValue(null, "lidPivotOffset"));
		sparkerPosition = toPoint(parser.getAttributeValue(null, "sparkerPosition"));
		sparksEmissionPos = toPoint(parser.getAttributeValue(null, "sparksEmissionPos"));
		sparksEmissionAngle = Float.parseFloat(parser.getAttributeValue(null, "sparksEmissionAngle"));

		// Whitespace-separated x,y pairs: "10,20 30,40" gives (10,20) and (30,40); trimming first
		// keeps leading space from making an empty first entry.
		String[] holes = parser.getAttributeValue(null, "sparksHoleEmissions").trim().split("\\s+");
		sparksHoleEmissions = new PointF[holes.length];
		for (int i = 0; i < holes.length; i++) {
			sparksHoleEmissions[i] = toPoint(holes[i]);
		}

		// So every new case starts closed and at rest.
		reset();
	}

	private static PointF toPoint(String xy) {
		// Only the first two parts count, each trimmed: "4, -2" gives (4,-2).
		String[] parts = xy.split(",");
		return new PointF(Float.parseFloat(parts[0].trim()), Float.parseFloat(parts[1].trim()));
	}

	/**
	 * Closed, with the lid and the sparker at rest.
	 */
	public void reset() {
		state = 2;
		lidRotation = 0;
		lidVelocity = 0;
		sparkerRotation = 0;
		sparkerRotationVelocity = 0;
	}

	/**
	 * True when any bit of mask is set.
	 */
	public boolean isInState(int mask) {
		// Several bits may be tested at once: isInState(32 | 128) holds when either is set.
		return (state & mask) != 0;
	}

	public void setState(int state) {
		// Replaces every bit: on a burning open lighter (160), setState(32) also drops 128.
		this.state = state;
	}

	public void setStateMask(int mask) {
		// Adds bits and keeps the rest: 32 then mask 128 gives 160, and isInState(32) still holds.
		state |= mask;
	}

	public boolean hasRightSideLidHinge() {
		return rightSideLidHinge;
	}

	public void rotateLidCounterClockwiseBy(float degrees) {
		lidRotation += degrees;
	}

	public void rotateLidClockwiseBy(float degrees) {
		lidRotation -= degrees;
	}

	public void changeLidVelocityBy(float velocity) {
		lidVelocity += velocity;
	}

	public boolean isLidRotatedAtOrBelowXAxis() {
		// Zero counts as shut, so isLidRotatedOpen and this never hold together.
		return lidRotation <= 0;
	}

	public boolean isLidRotatedOpen() {
		return lidRotation > 0;
	}

	public boolean isLidRotatedBeyondSpringAngle() {
		return lidRotation > springAngle;
	}

	public boolean isLidRotatedAtOrBeyondMaxAngle() {
		return lidRotation >= maxAngle;
	}

	/**
	 * Clockwise is a negative GL angle.
	 */
	public void rotateSparkerClockwiseBy(float degrees) {
		sparkerRotation -= degrees;
	}

	public void changeSparkerVelocityBy(float velocity) {
		sparkerRotationVelocity += velocity;
	}

	public void setSparkerRotationVelocityByAveraging(float velocity) {
		// Halves the gap to the new value on each call: 10 with 30 gives 20, then 25, then 27.5.
		sparkerRotationVelocity = (sparkerRotationVelocity + velocity) / 2;
	}

	public Bitmap getBodyImage() {
		return decode(bodyImage);
	}

	public Bitmap getLidImage() {
		return decode(lidImage);
	}

	public Bitmap getFullImage() {
		return decode(fullImage);
	}

	public Bitmap getSparkerImage() {
		return decode(sparkerImage);
	}

	public Bitmap getSparkerHighlightImage() {
		return sparkerHighlightImage == null ? null : decode(sparkerHighlightImage);
	}

	public Bitmap getSparkImage() {
		return decode(sparkImage);
	}

	public Bitmap getFlameImage() {
		return decode(flameImage);
	}

	/**
	 * A new Bitmap on every call, since the renderer recycles each one after upload.
	 */
	private Bitmap decode(String image) {
		if (dir != null) {
			// Downloaded packs name files relative to dir, the folder of the pack's XML.
			return BitmapFactory.decodeFile(new File(dir, image).getPath());
		}
		// Built-in packs name drawables by resource name in this app's package.
		return BitmapFactory.decodeResource(context.getResources(),
				context.getResources().getIdentifier(image, "drawable", context.getPackageName()));
	}
}
