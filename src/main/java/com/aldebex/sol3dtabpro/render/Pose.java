/*
 * Holds the twelve numbers that place a card, which Model reads when drawing; copyFrom copies all
 * of them so a pose can be saved or set again.
 */
package com.aldebex.sol3dtabpro.render;

/**
 * The physical state of a card (see Model), kept apart from the model as the start or the end of
 * a move.
 */
public class Pose
{
	public float x;
	public float y;
	public float lift;
	public float twist;
	public float turn;
	public float roll;
	public float offsetX;
	public float offsetY;
	public float drop;
	public float tilt;
	public float flip;
	public float spin;

	/**
	 * Copies every field one by one; the argument may be a Model, since Model extends Pose.
	 */
	public void copyFrom(Pose model)
	{
		this.x = model.x;
		this.y = model.y;
		this.lift = model.lift;
		this.twist = model.twist;
		this.turn = model.turn;
		this.roll = model.roll;
		this.offsetX = model.offsetX;
		this.offsetY = model.offsetY;
		this.drop = model.drop;
		this.tilt = model.tilt;
		this.flip = model.flip;
		this.spin = model.spin;
	}
}
