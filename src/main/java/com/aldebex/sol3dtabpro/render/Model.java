/*
 * Draws each card as one textured quad with fixed-function OpenGL ES 1.x. drawAt pushes a matrix,
 * lets place move it to the pose inherited from Pose, and uses place's answer to pick the face or
 * back bitmap. It then binds that bitmap's texture and has quad emit a two-triangle strip before
 * popping the matrix. Textures live in one static map shared by every model, made on first use and
 * valid only in the GL context that made them, so releaseTextures or forgetTextures must run when
 * that context ends or is replaced. The back is fetched lazily, and reload or reset drop the held
 * bitmaps.
 */
package com.aldebex.sol3dtabpro.render;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import com.aldebex.sol3dtabpro.Common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * A card, pile marker or base on the table, drawn as one textured quad.
 * The table is the plane z=0, x from -2.5 to 2.5 and y from -1.5 (bottom) to 1.5. The card is
 * placed at (x + offsetX, y + offsetY), raised by lift + drop, then turned about its centre: twist
 * (a lean, about x), turn (about y), roll (about z), tilt (about x), flip (about y) and spin
 * (about z). Turned over, as with turn or flip 180, it shows the deck's back.
 */
public class Model extends Pose
{
	/**
	 * Table units: quad scales its unit square by these, so a card is 0.56 wide and 0.78 high on
	 * the 5 by 3 table.
	 */
	public static final float WIDTH = 0.56f;
	public static final float HEIGHT = 0.78f;


	public boolean onTop;			/* Drawn over everything drawn before it. */
	public boolean marked;			/* Drawn faint (the foundation bases). */
	public boolean selected;		/* Picked up: Animations draws a glow around it. */
	/**
	 * Only draw checks this; a caller of drawAt draws the card even when it is hidden.
	 */
	public boolean visible = true;

	public final int slot;
	private Bitmap face;
	/**
	 * Filled lazily in drawAt from Common's current deck bitmap and kept until reload or reset
	 * clear it; face changes only through setFace, so a face-up card with no face binds texture 0.
	 */
	private Bitmap back;

	/**
	 * One GL texture name per bitmap, shared by all models; the names mean nothing in a new GL
	 * context, hence forgetTextures.
	 */
	private static final HashMap<Bitmap, Integer> textures = new HashMap<Bitmap, Integer>();
	/**
	 * A unit square centred on the origin, given bottom-left, bottom-right, top-left, top-right so
	 * that GL_TRIANGLE_STRIP covers it with two triangles.
	 */
	private static final FloatBuffer corners = buffer(new float[] {-0.5f, -0.5f, 0f, 0.5f, -0.5f, 0f, -0.5f, 0.5f, 0f, 0.5f, 0.5f, 0f});
	/**
	 * v is 1 at the bottom corners and 0 at the top because the bitmap's first row is uploaded at
	 * t=0, so the image stands upright.
	 */
	private static final FloatBuffer coords = buffer(new float[] {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f});
	/**
	 * s is swapped left to right: after place turns a face-down card 180 about y, the back is seen
	 * from behind and would otherwise read mirrored.
	 */
	private static final FloatBuffer mirroredCoords = buffer(new float[] {1f, 1f, 0f, 1f, 1f, 0f, 0f, 0f});

	public Model(int slot)
	{
		this.slot = slot;
	}

	public void setFace(Bitmap face)
	{
		this.face = face;
	}

	//After a new layout: the back is taken from the current deck again on the next draw.
	public void reload()
	{
		this.back = null;
	}

	//After a face or deck change: both sides are taken again (setFace gives the new face).
	public void reset()
	{
		this.face = null;
		this.back = null;
	}

	//forceCorner draws the card flat and straight in its place, showing the side it turns up.
	public void draw(GL10 gl, boolean forceCorner)
	{
		if (!visible) return;
		// Marked cards are drawn at half opacity.
		drawAt(gl, forceCorner, 0f, 0f, 0f, marked ? 0.5f : 1f);
	}

	//Draws the card moved by (dx, dy, dz), with the given opacity.
	public void drawAt(GL10 gl, boolean forceCorner, float dx, float dy, float dz, float alpha)
	{
		gl.glPushMatrix();
		// place runs inside the push so its translation and turns are undone by the pop at the end
		// and do not carry over to the next model.
		boolean faceUp = place(gl, forceCorner, dx, dy, dz);
		// The back is read only when a card actually shows it, and only once until reload or reset
		// clear it.
		if (!faceUp && back == null) back = Common.instance.getDeckBitmap();
		// texture returns 0 for a null or recycled bitmap, which leaves no texture bound.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture(gl, faceUp ? face : back));
		gl.glColor4f(1f, 1f, 1f, alpha);
		// GL_ALWAYS lets the quad pass the depth test so it covers whatever was drawn before; the
		// line after the draw sets GL_LEQUAL again so later models test depth normally.
		if (onTop) gl.glDepthFunc(GL10.GL_ALWAYS);
		quad(gl, WIDTH, HEIGHT, !faceUp);
		if (onTop) gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glPopMatrix();
	}

	/**
	 * Moves the current matrix to the card's pose and returns whether its face is turned towards
	 * the viewer. With straightenCards set the card does not lean (twist).
	 */
	public boolean place(GL10 gl, boolean forceCorner, float dx, float dy, float dz)
	{
		// Offsets and drop are added to the resting place, and lift plus drop raise the card off
		// the table along z.
		gl.glTranslatef(x + offsetX + dx, y + offsetY + dy, lift + drop + dz);
		float lean = Common.instance.straightenCards ? 0f : twist;
		// The side shown is worked out arithmetically instead of being read back from GL; for
		// example turn 180 gives normal z = cos 180 = -1, so the back shows.
		boolean faceUp = normalZ(lean) >= 0f;
		if (forceCorner)
		{
			// Flat mode skips every turn except this one, so a face-down card still shows its
			// back, which quad mirrors.
			if (!faceUp) gl.glRotatef(180f, 0f, 1f, 0f);
			return faceUp;
		}
		// Applied outermost first (lean) to innermost (spin), the reverse of the order normalZ
		// walks; zero angles are skipped to save calls.
		if (lean != 0f) gl.glRotatef(lean, 1f, 0f, 0f);
		if (turn != 0f) gl.glRotatef(turn, 0f, 1f, 0f);
		if (roll != 0f) gl.glRotatef(roll, 0f, 0f, 1f);
		if (tilt != 0f) gl.glRotatef(tilt, 1f, 0f, 0f);
		if (flip != 0f) gl.glRotatef(flip, 0f, 1f, 0f);
		if (spin != 0f) gl.glRotatef(spin, 0f, 0f, 1f);
		return faceUp;
	}

	//z of the face's normal after the turns, applied innermost (spin) first.
	private float normalZ(float lean)
	{
		// Starts from the face normal (0,0,1); spin turns about z and cannot change it, so it is
		// skipped, and flip about y gives (sin f, 0, cos f).
		double a = Math.toRadians(flip);
		double nx = Math.sin(a), ny = 0, nz = Math.cos(a);
		a = Math.toRadians(tilt);
		// Rotation about x by tilt, using t to keep the old ny while nz is computed.
		double t = ny * Math.cos(a) - nz * Math.sin(a);
		nz = ny * Math.sin(a) + nz * Math.cos(a);
		ny = t;
		a = Math.toRadians(roll);
		t = nx * Math.cos(a) - ny * Math.sin(a);
		ny = nx * Math.sin(a) + ny * Math.cos(a);
		nx = t;
		a = Math.toRadians(turn);
		// Rotation about y by turn; for example flip 180 then turn 180 takes nz from -1 back to
		// -cos 180 = 1, so the face shows again.
		t = nx * Math.cos(a) + nz * Math.sin(a);
		nz = -nx * Math.sin(a) + nz * Math.cos(a);
		nx = t;
		a = Math.toRadians(lean);
		// Only the z part after the lean about x is needed, so nx is dropped.
		return (float) (ny * Math.sin(a) + nz * Math.cos(a));
	}

	//Draws a width x height quad centred on the current position; mirrored for a back seen from behind.
	public static void quad(GL10 gl, float width, float height, boolean mirrored)
	{
		gl.glPushMatrix();
		// The scale stays inside this push and pop, so callers' matrices keep their own scale.
		gl.glScalef(width, height, 1f);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, corners);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mirrored ? mirroredCoords : coords);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glPopMatrix();
	}

	//The texture made from the bitmap, made on first use; 0 (none) for a missing bitmap.
	public static int texture(GL10 gl, Bitmap bitmap)
	{
		// A recycled bitmap can no longer be uploaded, so it is treated like a missing one.
		if (bitmap == null || bitmap.isRecycled()) return 0;
		Integer name = textures.get(bitmap);
		if (name != null) return name;
		int[] names = new int[1];
		gl.glGenTextures(1, names, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, names[0]);
		// Linear filtering with no mipmaps, and edge clamping so wrapped texels do not bleed onto
		// the card's borders.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		// Uploads the bitmap as level 0 of the texture bound just above.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		textures.put(bitmap, names[0]);
		return names[0];
	}

	//Deletes the textures made so far; the next draws make them again from the bitmaps.
	public static void releaseTextures(GL10 gl)
	{
		// All names go to GL in one delete call; an empty map makes no GL call but is still
		// cleared.
		int[] names = new int[textures.size()];
		int i = 0;
		for (Integer name : textures.values()) names[i++] = name;
		if (i > 0) gl.glDeleteTextures(i, names, 0);
		textures.clear();
	}

	//A new GL context holds none of the textures made so far.
	public static void forgetTextures()
	{
		// Only the map is cleared: the old context's names are not deleted through GL.
		textures.clear();
	}

	private static FloatBuffer buffer(float[] values)
	{
		// A direct buffer in native byte order, 4 bytes per float, as the GL pointer calls need;
		// position(0) makes GL read from the first value.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}
}
