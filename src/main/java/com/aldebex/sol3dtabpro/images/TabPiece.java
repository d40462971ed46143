/*
 * Positions and animates one card in a 3D solitaire-style layout. Its resting pose comes from
 * static layout functions keyed by (type, row, level), and it either snaps the Model there or
 * tweens to it from a captured start pose. update() is the per-frame entry point. It does nothing
 * while dragging, runs the deal intro through animateIntro while dealPhase is positive, steps the
 * ending sequence through animateStep/advanceStep while actions are pending, and otherwise
 * advances any moveTo tween before pinning the model to its computed layout. currentPose,
 * targetPose, frame and frameCount are shared by moveTo, setSelected, dragTo, beginSpin and the
 * animation code. beginSpin sets launched and fills the poses that advanceStep's launched branch
 * tweens.
 */
package com.aldebex.sol3dtabpro.images;

import com.aldebex.sol3dtabpro.Common;
import com.aldebex.sol3dtabpro.database.FrameTicker;
import com.aldebex.sol3dtabpro.hint.Effect;
import com.aldebex.sol3dtabpro.render.Model;
import com.aldebex.sol3dtabpro.render.Pose;

import javax.microedition.khronos.opengles.GL10;

public class TabPiece
{
    private int group;              // which list of Bitmaps we use to texture the card
    private final int index;        // which Bitmap within the group
    private final int slot;         // which physical slot does this card occupy
    /**
     * Fixed at construction to true only for groups 2 and 3; setGroup does not recompute it.
     */
    private boolean stacked;
    /**
     * Render state for this card; each pose field here is written directly by the layout and
     * animation code.
     */
    private final Model model;
    /**
     * Layout coordinates passed to the compute* functions; during the deal intro, row instead
     * holds the deal index.
     */
    private int type;
    private int row;
    private int level;
    /**
     * Cleared by every moveTo; when true it adds the active bonus to computeDrop (0.35 in columns,
     * 0.1 for types 8–13).
     */
    private boolean selected;
    /**
     * True while a moveTo tween runs; cleared when update reaches frameCount, by dragTo, or by
     * endDrag(true).
     */
    private boolean moving = false;
    /**
     * Set by dragTo and cleared by endDrag; while true, update leaves the model exactly where
     * dragTo put it.
     */
    private boolean dragging = false;
    /**
     * The saved* values hold offsets captured by intro phases 6 and 7, mostly measured from the
     * deck corner at (-2.38, 1.18).
     */
    private float savedX;
    private float savedY;
    private float savedLift;
    private float savedTwist;
    private float savedOffsetX;
    private float savedOffsetY;
    private float savedDrop;
    private float savedFlip;
    /**
     * A tween's proportion is frame/frameCount, so the model reaches targetPose when frame equals
     * frameCount.
     */
    private int frame = 0;
    private int frameCount = 0;
    /**
     * True when moving between types 8 and 9 in either direction. It keeps the current lift and
     * drop as the start, fixes the tween at 7 frames, and puts the arc into lift instead of drop.
     */
    private boolean specialSwap = false;
    private final Pose currentPose = new Pose();
    private final Pose targetPose = new Pose();
    /**
     * The ticker gates how often update advances a tween; each call passes the scaled duration
     * from Common.
     */
    private final int tickRate = 20;
    private final FrameTicker ticker = new FrameTicker(tickRate);

    /**
     * Shared by all pieces; the slot-0 piece draws it once at the start of deal phase 7, so every
     * card uses the same deal style.
     */
    public static boolean mirrored;
    /**
     * Set by beginSpin and cleared by moveTo; selects the flight branch in advanceStep and gates
     * effect drawing.
     */
    public boolean launched = false;
    /**
     * When true, render skips this card; beginSpin sets it and moveTo clears it.
     */
    private boolean hidden = false;
    /**
     * Disappearance effect created once, when a launched card finishes its flight.
     */
    private Effect effect = null;

    /**
     * One-shot flag in animateIntro. Phase 6 captures its start pose only while it is set, phases
     * 3 and 5 set it again so phase 6 recaptures, and in phase 1 it hides index>12 cards.
     */
    private boolean needsRefresh = true;
    /**
     * One-shot flag for phase 7 initialisation; set again by every moveTo.
     */
    private boolean needsInit = true;

    /**
     * Flips on each animateStep call at low speed, so only every other call advances.
     */
    private boolean skipToggle = false;

    /**
     * Places the card at deck position row=slot, level 0 without animation, then textures it.
     */
    public TabPiece(int group, int index, int slot)
    {
        this.group = group;
        this.index = index;
        this.slot = slot;
        this.stacked = group == 2 || group == 3;
        this.model = new Model(this.slot);
        // Indices above 12 draw on top; moveTo reapplies this because advanceStep and beginSpin
        // change onTop.
        this.model.onTop = this.index > 12;
        this.model.marked = this.index == 14;
        moveTo(0, this.slot, 0, false);
        applyLayout();
    }

    /**
     * Records the new layout position, captures the model's current state as the start pose, and
     * computes the resting pose as the target. With animate false the model snaps to the target at
     * once; with animate true update tweens over frameCount frames.
     */
    public void moveTo(int type, int row, int level, boolean animate)
    {
        // Compares the new type with the previous this.type, so this must run before this.type is
        // overwritten.
        specialSwap = (type == 8 && this.type == 9)
                || (type == 9 && this.type == 8);

        this.model.onTop = this.index > 12;
        this.type = type;
        this.row = row;
        this.level = level;
        // Selection is cleared on every move, so the target drop below is the inactive one.
        this.selected = false;
        this.model.selected = this.selected;
        this.moving = animate;
        this.model.visible = true;

        // Any launched or hidden state from the ending sequence is cancelled by a move.
        this.launched = false;
        this.hidden = false;

        Common.instance.pendingAction = true;

        // starting conditions
        currentPose.x = this.model.x;
        currentPose.y = this.model.y;
        currentPose.lift = this.model.lift;
        if (!specialSwap)
        {
            // Keeps the larger of the resting lift and the current lift, so a card does not start
            // below its rest height.
            currentPose.lift = computeLift(this.type, this.row, this.level, this.index > 12);
            if (currentPose.lift < this.model.lift) currentPose.lift = this.model.lift;
        }

        currentPose.twist = this.model.twist;
        currentPose.turn = this.model.turn;
        currentPose.roll = this.model.roll;
        currentPose.offsetX = this.model.offsetX;
        currentPose.offsetY = this.model.offsetY;
        currentPose.drop = this.model.drop;
        if (!specialSwap)
        {
            // Starts from the destination's active (raised) drop, or the current drop if that is
            // higher. For example, moving to column type 3, row 4 gives 0.008*4 + 0.35 = 0.382, so
            // the card starts at least that high.
            currentPose.drop = computeDrop(this.type, this.row, this.level, true);
            if (currentPose.drop < this.model.drop) currentPose.drop = this.model.drop;
        }

        currentPose.tilt = this.model.tilt;
        currentPose.flip = this.model.flip;
        currentPose.spin = this.model.spin;

        // ending conditions
        targetPose.x = computeX(this.type, this.row, this.level);
        targetPose.y = computeY(this.type, this.row, this.level);
        targetPose.lift = computeLift(this.type, this.row, this.level, this.index > 12);
        targetPose.twist = computeTwist(this.type, this.row);
        targetPose.turn = 0;
        targetPose.roll = 0;
        targetPose.offsetX = computeOffsetX(this.type, this.row, this.level);
        targetPose.offsetY = computeOffsetY(this.type, this.row, this.level);
        // this.selected was set false above, so this is the resting drop.
        targetPose.drop = computeDrop(this.type, this.row, this.level, this.selected);
        targetPose.tilt = 0;
        targetPose.flip = computeFlip(this.type, this.row, this.level);
        targetPose.spin = 0;

        if (animate)
        {
            // compute animation which turns starting conditions into ending conditions
            frame = 0;
            // Planar distance times 3, truncated. For example, column 1 (x -2.38) to column 3 (x
            // -0.78) at the same y is 1.6 * 3 = 4.8, which gives 4 frames.
            frameCount = (int) (Math.sqrt((currentPose.x - targetPose.x) * (currentPose.x - targetPose.x) + (currentPose.y - targetPose.y) * (currentPose.y - targetPose.y)) * 3);

            if (specialSwap) frameCount = 7;

            // Zero distance but a changed orientation. frame -1 makes the first tick show
            // proportion 0/5, then five more steps reach 5/5.
            if (frameCount == 0 && (currentPose.twist != targetPose.twist || currentPose.flip != targetPose.flip))
            {
                // was already there, but needs to turn over
                frameCount = 5;
                frame = -1;
                // hack to avoid turning the wrong way around
                if (currentPose.flip == 0 && targetPose.flip == 180)
                {
                    // Starting at frame 1, the first tick jumps to 2/4, so the flip 0→180 plays in
                    // three steps from its halfway point.
                    frameCount = 4;
                    frame = 1;
                }
            }

            // Covers no change at all and distances under 1/3, which truncate to 0.
            if (frameCount == 0) frameCount = 6;
            // The final length comes from Common, so speed settings can lengthen or shorten every
            // move.
            frameCount = Common.instance.getAnimationDelay(frameCount);
        }
        else
        {
            this.model.x = targetPose.x;
            this.model.y = targetPose.y;
            this.model.lift = targetPose.lift;
            this.model.twist = targetPose.twist;
            this.model.turn = targetPose.turn;
            this.model.roll = targetPose.roll;
            this.model.offsetX = targetPose.offsetX;
            this.model.offsetY = targetPose.offsetY;
            this.model.drop = targetPose.drop;
            this.model.tilt = targetPose.tilt;
            this.model.flip = targetPose.flip;
            this.model.spin = targetPose.spin;
        }

        // Both intro flags are re-armed so the next deal phases capture fresh start values.
        needsRefresh = true;
        needsInit = true;
    }

    public void applyLayout()
    {
        // Texture is looked up by group and index; this must be rerun whenever group changes.
        this.model.setFace(ImageCache.cardFaces[group][index]);
    }

    public int getType()
    {
        return this.type;
    }

    public int getRow()
    {
        return this.row;
    }

    public int getSlot()
    {
        return this.slot;
    }

    public int getIndex()
    {
        return this.index;
    }

    public int getGroup()
    {
        return this.group;
    }

    /**
     * Re-textures the card; stacked keeps its constructor value.
     */
    public void setGroup(int group)
    {
        this.group = group;
        applyLayout();
    }

    public boolean isStacked()
    {
        return this.stacked;
    }

    public boolean isSelected()
    {
        return this.selected;
    }

    /**
     * Selecting an idle card calls update, which in its normal branch snaps the model to the
     * raised (active) drop. That state is then copied into currentPose, so a later tween starts
     * from the raised position.
     */
    public void setSelected(boolean selected)
    {
        this.selected = selected;
        this.model.selected = this.selected;
        if (this.selected && !this.dragging && !this.moving)
        {
            update();
            this.currentPose.x = this.model.x;
            this.currentPose.y = this.model.y;
            this.currentPose.lift = this.model.lift;
            this.currentPose.twist = this.model.twist;
            this.currentPose.turn = this.model.turn;
            this.currentPose.roll = this.model.roll;
            this.currentPose.offsetX = this.model.offsetX;
            this.currentPose.offsetY = this.model.offsetY;
            this.currentPose.drop = this.model.drop;
            this.currentPose.tilt = this.model.tilt;
            this.currentPose.flip = this.model.flip;
            this.currentPose.spin = this.model.spin;
        }
    }

    /**
     * moving is cleared only when the caller asks, so a tween started before the drag can still
     * finish.
     */
    public void endDrag(boolean bMoving)
    {
        this.dragging = false;
        if (bMoving) this.moving = false;
    }

    /**
     * Per-frame driver. The branches are checked in order: dragging wins, then the deal intro
     * (dealPhase > 0), then pending actions, then normal moves and snapping.
     */
    public void update()
    {
        if (dragging)
        {
        }
        else if (Deck.instance.dealPhase > 0)
        {
            // During the first run, the intro leaves the models untouched.
            if (Common.instance.isFirstRun) return;
            animateIntro();
        }
        else if (Deck.instance.pendingActions > 0)
        {
            // The ending sequence advances only when showWinningAnim is on and the ticker fires.
            if (Common.instance.showWinningAnim && ticker.tick(Common.instance.getAnimationDuration(tickRate)))
            {
                animateStep();
            }
        }
        else
        {
            if (moving)
            {
                if (ticker.tick(Common.instance.getAnimationDuration(tickRate)))
                {
                    // force an extra animation step if needed
                    if (frameCount == 0)
                    {
                        frameCount = 1;
                        frame = 0;
                    }

                    frame++;

                    // smoothly tween all physical states between their start and end values
                    final float proportion = frame / (float)frameCount;
                    final float arc = 1.5f;

                    model.x = currentPose.x + (targetPose.x - currentPose.x) * proportion;
                    model.y = currentPose.y + (targetPose.y - currentPose.y) * proportion;
                    model.lift = currentPose.lift + (targetPose.lift - currentPose.lift) * proportion;
                    model.twist = currentPose.twist + (targetPose.twist - currentPose.twist) * proportion;
                    model.turn = currentPose.turn + (targetPose.turn - currentPose.turn) * proportion;
                    model.roll = currentPose.roll + (targetPose.roll - currentPose.roll) * proportion;
                    model.offsetX = currentPose.offsetX + (targetPose.offsetX - currentPose.offsetX) * proportion;
                    model.offsetY = currentPose.offsetY + (targetPose.offsetY - currentPose.offsetY) * proportion;
                    model.drop = currentPose.drop + (targetPose.drop - currentPose.drop) * proportion;
                    model.tilt = currentPose.tilt + (targetPose.tilt - currentPose.tilt) * proportion;
                    model.flip = currentPose.flip + (targetPose.flip - currentPose.flip) * proportion;
                    model.spin = currentPose.spin + (targetPose.spin - currentPose.spin) * proportion;

                    // raise the card in an arc that peaks halfway through the move
                    float factor = (frame <= frameCount / 2.0f ? frame : frameCount - frame) / (float)frameCount;

                    if (specialSwap)
                    {
                        model.lift += factor * arc;
                    }
                    else
                    {
                        model.drop += factor * arc;
                    }
                }

                // Until the last frame, the tweened pose stays on screen and the layout sync below
                // is skipped.
                if (frame < frameCount)
                {
                    return;
                }

                this.moving = false;

                // re-evaluate which cards can take which actions
                Deck.instance.updateFlags();
            }

            // sync to physical state
            this.model.x = computeX(type, row, level);
            this.model.y = computeY(type, row, level);
            this.model.lift = computeLift(this.type, this.row, this.level, this.index > 12);
            this.model.twist = computeTwist(this.type, this.row);
            this.model.turn = 0;
            this.model.roll = 0;
            this.model.offsetX = computeOffsetX(type, row, level);
            this.model.offsetY = computeOffsetY(type, row, level);
            this.model.drop = computeDrop(this.type, this.row, this.level, this.selected);
            this.model.tilt = 0;
            this.model.flip = computeFlip(type, row, level);
            this.model.spin = 0;
        }
    }

    /**
     * Maps a screen pixel to table coordinates, with z as the card's depth in the dragged stack.
     * The integer maths subtracts the side margin, scales to a 480x320 virtual area, centres it,
     * and converts to 5 by 3 world units. For example, the screen centre maps to x 0, and y = 0
     * (the top) maps to y 1.5.
     */
    public void dragTo(int x, int y, int z)
    {
        this.dragging = true;
        this.moving = false;

        // work out where the drag point lies in 3D space, slightly raised above the pile
        int centreX = (Common.screenWidth - Common.playAreaWidth) / 2;
        x -= centreX;
        x = 480 * x / Common.playAreaWidth;
        y = 320 * y / Common.screenHeight;
        currentPose.x = x - 480 / 2; // = -2.5 max
        currentPose.x = (currentPose.x / 480.0f) * 5.0f;
        currentPose.y = 320 - y - 320 / 2; // = -1.5 max
        currentPose.y = (currentPose.y / 320.0f) * 3.0f;

        // Each deeper card in the dragged stack sits one stack spacing lower, keeping the pile's
        // shape while dragged.
        currentPose.y -= z * Deck.instance.getStackSpacing(this.type);

        // The dragged card floats 0.4 above its resting lift.
        currentPose.lift = computeLift(this.type, this.row, this.level, this.index > 12);
        currentPose.lift += 0.4f;

        // physical state must also match our normal pile position, other than the raised 'X' and 'Y' states listed above
        currentPose.twist = 0;
        currentPose.turn = 0;
        currentPose.roll = 0;
        currentPose.offsetX = 0;
        currentPose.offsetY = 0;
        currentPose.drop = computeDrop(this.type, this.row, this.level, this.selected);
        currentPose.tilt = 0;
        currentPose.flip = 0;
        currentPose.spin = 0;

        // sync to physical state
        this.model.x = currentPose.x;
        this.model.y = currentPose.y;
        this.model.lift = currentPose.lift;
        this.model.twist = currentPose.twist;
        this.model.turn = currentPose.turn;
        this.model.roll = currentPose.roll;
        this.model.offsetX = currentPose.offsetX;
        this.model.offsetY = currentPose.offsetY;
        this.model.drop = currentPose.drop;
        this.model.tilt = currentPose.tilt;
        this.model.flip = currentPose.flip;
        this.model.spin = currentPose.spin;
    }

    /**
     * Plays the deal intro, keyed by Deck's dealPhase 1–7. factor is the animator count over 26,
     * so a 26-step phase runs it from 0 to about 1. Cards with index above 12 take no part beyond
     * being hidden in phase 1.
     */
    private void animateIntro()
    {
        float factor = Deck.instance.animator.getCount()/26.0f;

        if (this.index > 12)
        {
            if (Deck.instance.dealPhase == 1)
            {
                if (this.needsRefresh)
                {
                    model.visible = false;
                }
            }
            return;
        }

        // The deck corner is (-2.38, 1.18); cards move from it to the origin as factor goes 0→1
        // while twisting to -65 degrees.
        if (Deck.instance.dealPhase == 1)
        {
            // dealer cards spread out to left, all face down
            savedX = 0;
            this.model.x = (1.0f-factor) * -2.38f;
            this.model.y = (1.0f-factor) * 1.18f;
            this.model.lift = 0;
            this.model.twist = -65.0f * factor;  // shallow angle
            this.model.turn = 180f; // face down
            this.model.roll = 0;
            this.model.offsetX = 0;
            this.model.offsetY = 0;
            this.model.drop = row * 0.008f;
            this.model.tilt = 0;
            this.model.flip = 0;
            this.model.spin = 0;
        }

        // Rows below 26 fan left to -0.62 and the rest fan right to 0.62. Per-row drop spacing
        // grows from 0.008 to 0.019 at factor 1.
        if (Deck.instance.dealPhase == 2)
        {
            // deal cards fan out
            if (row < 26)
            {
                this.model.x = -0.62f * factor;
            }
            else
            {
                this.model.x = 0.62f * factor;
            }
            this.model.drop = row * (0.010999999f * factor + 0.008f);
        }

        // Halves tilt 30 degrees apart (150 and 210) and rise to lift 1.8. The right half's drop
        // is shifted down by 26*factor, so at factor 1, row 26 matches row 0's drop.
        if (Deck.instance.dealPhase == 3)
        {
            // deal cards stack up
            if (row < 26)
            {
                this.model.turn = 180f - 30 * factor;
                this.model.drop = row * 0.019f;
            }
            else
            {
                this.model.turn = 180f + 30 * factor;
                this.model.drop = (row - 26 * factor) * 0.019f;
            }
            this.model.lift = 1.8f * factor;
            this.needsRefresh = true;
        }

        if (Deck.instance.dealPhase == 4)
        {
            // Only the slot-0 piece plays the sound, and only at count 0, so it sounds once per
            // phase.
            if (this.slot == 0 && Deck.instance.animator.getCount() == 0) Common.instance.playSound(4);

            // deal cards slide out
            if (row < 26)
            {
                // Staggers the slide: a left-half card starts once count + row - 25 > 0, so row 25
                // moves at count 0 and row 0 at count 25. For example, row 20 at count 10 gives 5,
                // so factor is 5/26.
                int iFactorSteps = Deck.instance.animator.getCount() + row - 26 + 1;
                if (iFactorSteps > 0)
                {
                    factor = iFactorSteps / 26.0f;
                    this.model.turn = 150f + 30 * factor;
                    this.model.x = -0.62f + 0.45f * factor;
                    this.model.y = 0.0f * factor;
                }
            }
            else
            {
                // The right half uses the same stagger offset by 52, so row 51 leads.
                int iFactorSteps = Deck.instance.animator.getCount() + row - 52 + 1;
                if (iFactorSteps > 0)
                {
                    factor = iFactorSteps / 26.0f;
                    this.model.turn = 210f - 30 * factor;
                    this.model.x = 0.62f - 0.45f * factor;
                    this.model.y = 0.0f * factor;
                }
            }
        }

        // Reverse stagger: the remaining steps count down and factor runs in (1, 2). For example,
        // row 0 at count 0 has 25 steps left, giving factor 1.96 and x ≈ -0.60. Cards with no
        // steps left keep their phase-4 pose.
        if (Deck.instance.dealPhase == 5)
        {
            if (this.slot == 0 && Deck.instance.animator.getCount() == 0) Common.instance.playSound(4);

            // deal out one more step
            if (row < 26)
            {
                int iFactorSteps = 26 - row - Deck.instance.animator.getCount() - 1;
                if (iFactorSteps > 0)
                {
                    factor = iFactorSteps / 26.0f;
                    factor += 1.0f;
                    this.model.turn = 210f - 30 * factor;
                    this.model.x = -0.62f + 0.45f * (2.0f - factor);
                    this.model.y = 0.0f * factor;
                }
            }
            else
            {
                int iFactorSteps = 52 - row - Deck.instance.animator.getCount() - 1;
                if (iFactorSteps > 0)
                {
                    factor = iFactorSteps / 26.0f;
                    factor += 1.0f;
                    this.model.turn = 150f + 30 * factor;
                    this.model.x = 0.62f - 0.45f * (2.0f - factor);
                    this.model.y = 0.0f * factor;
                }
            }

            // Every card, staggered or not, gains one degree of twist per call in this phase.
            this.model.twist += 1.0f;
            this.needsRefresh = true;
        }

        if (Deck.instance.dealPhase == 6)
        {
            // Captures the start once, as an offset from the deck corner, so the block below can
            // shrink it back to the corner.
            if (this.needsRefresh)
            {
                this.needsRefresh = false;

                // remember where the card starts from
                savedX = this.model.x + 2.38f;
                savedY = this.model.y - 1.18f;
                savedTwist = this.model.twist;
                savedLift = this.model.lift;

                this.model.roll = 0;
                this.model.offsetX = 0;
                this.model.offsetY = 0;
                // Interleaves the halves into one stack. For example, row 27 gets 0.019 + 0.0095 =
                // 0.0285, between row 1 (0.019) and row 2 (0.038).
                this.model.drop = (row % 26) * 0.019f;
                if (row >= 26) this.model.drop += 0.0095f;
                this.model.tilt = 0;
                this.model.flip = 0;
                this.model.spin = 0;
            }

            // deal out cards into deal slots
            this.model.x = -2.38f + savedX * (1.0f-factor);
            this.model.y = 1.18f + savedY * (1.0f-factor);
            this.model.lift = savedLift * (1.0f-factor);
            this.model.twist = savedTwist * (1.0f-factor);
            this.model.turn = 180f;

            // Re-arms the capture for the next time phase 6 runs.
            if (Deck.instance.animator.isComplete())
            {
                this.needsRefresh = true;
                return;
            }
        }

        if (Deck.instance.dealPhase == 7)
        {
            // The first pass after moveTo stores each offset from the deck corner to the deal
            // target. row serves as the deal index: pileOf gives the type, rowOf the row and
            // faceOf the level, so only face-1 cards turn from flip 180 to 0.
            if (this.needsInit)
            {
                // The saved values are offsets: x and y from the corner, drop above a row*0.008
                // base, and flip from 180. For example, deal index 13 goes to pile 7, row 2, level
                // 0, so savedX = 2.42 + 2.38 = 4.8 and savedY = 0.38 - 1.18 = -0.8.
                this.needsInit = false;

                // first action item - set dummy values
                this.model.x = 0.0f;
                this.model.y = 0.0f;
                this.model.lift = 0.0f;
                this.model.twist = 0.0f;
                this.model.turn = 0.0f;
                this.model.roll = 0;
                this.model.offsetX = 0;
                this.model.offsetY = 0;
                this.model.drop = 0.0f;
                this.model.tilt = 0;
                this.model.flip = 0.0f;
                this.model.spin = 0;
                savedX = computeX(pileOf(row), rowOf(row), faceOf(row)) + 2.38f;
                savedY = computeY(pileOf(row), rowOf(row), faceOf(row)) - 1.18f;
                savedLift = computeLift(pileOf(row), rowOf(row), faceOf(row), false);
                savedTwist = computeTwist(pileOf(row), rowOf(row));
                savedOffsetX = computeOffsetX(pileOf(row), rowOf(row), faceOf(row));
                savedOffsetY = computeOffsetY(pileOf(row), rowOf(row), faceOf(row));
                savedDrop = computeDrop(pileOf(row), rowOf(row), faceOf(row), false) - row * 0.008f;
                savedFlip = computeFlip(pileOf(row), rowOf(row), faceOf(row)) - 180.0f;

                // The slot-0 piece plays the deal sound and picks the shared deal style once per
                // deal.
                if (this.slot == 0)
                {
                    Common.instance.playSound(1);
                    mirrored = Common.instance.random.nextBoolean();
                }
            }

            // Cards with index above 12 stay at the zeroed values set above.
            if (this.index > 12) return;

            // init done - do all 3 position animations fluidly
            // factor is 1/26, 2/26, 3/26 etc
            factor = (Deck.instance.animator.getCount()+1)/26.0f;

            // Stagger by deal row and face: i = (rowOf + faceOf - 1)*2, and dividing by 13 makes
            // each card's move twice as fast. For example, row 2, face 0 gives i = 2, so the card
            // moves from count 2 to count 15, clamped to 0..1.
            if (mirrored && pileOf(row) != 8)
            {
                // adjust factor for paired cards separated horizontally
                int i = ((rowOf(row)+faceOf(row)-1) * 2);
                factor = (float) (Deck.instance.animator.getCount()-i)/13;

                if (factor < 0.0f) factor = 0.0f;
                if (factor > 1.0f) factor = 1.0f;
            }

            // At factor 0 this is the deck corner and at factor 1 the deal target, since the saved
            // values are offsets.
            this.model.x = -2.38f + savedX * factor;
            this.model.y = 1.18f + savedY * factor;
            this.model.lift = savedLift * factor;
            this.model.twist = savedTwist * factor;
            this.model.offsetX = savedOffsetX * factor;
            this.model.offsetY = savedOffsetY * factor;
            this.model.drop = savedDrop * factor + row * 0.008f;
            this.model.flip = savedFlip * factor + 180.0f;

            if (pileOf(row) != 8)
            {
                if (mirrored)
                {
                    // card pairs on each level are spread apart with elevation peaking in the middle of the fade
                    this.model.drop += (0.25f - (factor-0.5f)*(factor-0.5f)) * (rowOf(row)*0.3f + faceOf(row)*1.5f);
                }
                else
                {
                    // offset cards by level while they travel
                    this.model.y -= (0.25f - (factor-0.5f)*(factor-0.5f)) * (rowOf(row)+0);

                    this.model.drop += (0.25f - (factor-0.5f)*(factor-0.5f)) * (rowOf(row)+5);
                }
            }

            // animation complete
            if (Deck.instance.animator.isComplete())
            {
                this.needsRefresh = true;
                return;
            }
        }
    }

    /**
     * Sets the ending-sequence pace: below speed 2, every other call is skipped; above speed 4,
     * each call advances two steps.
     */
    private void animateStep()
    {
        // at low speeds only advance on every other tick
        if (Common.instance.animationSpeed < 2)
        {
            skipToggle = !skipToggle;
            if (skipToggle) return;
        }
        advanceStep();
        if (Common.instance.animationSpeed > 4) advanceStep();
    }

    /**
     * One step of the ending sequence. Lift 5.0 serves as the hidden marker that render and
     * isAnimating test.
     */
    private void advanceStep()
    {
        if (this.index > 12)
        {
            // hide that which cannot be hidden (reserve)
            model.lift = 5.0f;
        }
        else
        {
            // A launched card tweens along beginSpin's path. When the path is done, the lift-5
            // check lets the effect start once, because the card is set to lift 5 in the same
            // step.
            if (launched)
            {
                if (frame < frameCount)
                {
                    frame++;
                    final float proportion = frame / (float)frameCount;
                    model.x = currentPose.x + (targetPose.x - currentPose.x) * proportion;
                    model.y = currentPose.y + (targetPose.y - currentPose.y) * proportion;
                    model.lift = currentPose.lift + (targetPose.lift - currentPose.lift) * proportion;
                    model.twist = currentPose.twist + (targetPose.twist - currentPose.twist) * proportion;
                    model.turn = currentPose.turn + (targetPose.turn - currentPose.turn) * proportion;
                    model.roll = currentPose.roll + (targetPose.roll - currentPose.roll) * proportion;
                    model.offsetX = currentPose.offsetX + (targetPose.offsetX - currentPose.offsetX) * proportion;
                    model.offsetY = currentPose.offsetY + (targetPose.offsetY - currentPose.offsetY) * proportion;
                    model.drop = currentPose.drop + (targetPose.drop - currentPose.drop) * proportion;
                    model.tilt = currentPose.tilt + (targetPose.tilt - currentPose.tilt) * proportion;
                    model.flip = currentPose.flip + (targetPose.flip - currentPose.flip) * proportion;
                    model.spin = currentPose.spin + (targetPose.spin - currentPose.spin) * proportion;
                }
                else if (model.lift != 5.0f)
                {
                    // start an effect where the card disappears
                    effect = new Effect(this.group, this.index);
                    effect.x = model.x;
                    effect.y = model.y;
                    effect.lift = model.lift;

                    // hide the card itself
                    model.lift = 5.0f;
                    model.onTop = false;
                }
            }
            else
            {
                // spin in place
                model.twist += row + 1 + type - 10;
                model.turn += row + 1 + type - 10;
                model.roll += row + 1 + type - 10;

                // drift according to the shared direction
                if (Common.instance.deckOnRight)
                {
                    // Drift is proportional to row - 11, so row 11 stays put. deckOnRight mirrors
                    // offsetX only.
                    model.offsetX += (11 - row) * 0.0018f * Deck.speed;
                }
                else
                {
                    model.offsetX += (row - 11) * 0.0018f * Deck.speed;
                }
                // Vertical offset and drop are not mirrored by deck side.
                model.offsetY += (row - 11) * 0.0014f * Deck.speed;
                model.drop += (row - 11) * 0.001f * Deck.speed;

                // Only the group-0, index-0 piece advances the shared counter. After the first
                // reversal the counter restarts at 150, so later reversals come every 151 steps.
                if (this.group == 0 && this.index == 0)
                {
                    // the first card counts the steps and reverses the drift direction
                    Deck.winCount++;
                    if (Deck.winCount > 300)
                    {
                        Deck.speed = -Deck.speed;
                        Deck.winCount = 150;
                    }
                }
            }
        }
    }

    /**
     * Starts a flight from the current model pose to a random spot on the column row, taking about
     * ten frames per world unit of distance. hidden only stops render from drawing the model.
     */
    public void beginSpin(boolean hidden)
    {
        currentPose.copyFrom(model); // deep copy
        this.hidden = hidden;

        // normalise angles into the range -180..180
        while (currentPose.twist < 0f) currentPose.twist += 360f;
        while (currentPose.turn < 0f) currentPose.turn += 360f;
        while (currentPose.roll < 0f) currentPose.roll += 360f;
        while (currentPose.tilt < 0f) currentPose.tilt += 360f;
        while (currentPose.flip < 0f) currentPose.flip += 360f;
        while (currentPose.spin < 0f) currentPose.spin += 360f;
        while (currentPose.twist > 180f) currentPose.twist -= 360f;
        while (currentPose.turn > 180f) currentPose.turn -= 360f;
        while (currentPose.roll > 180f) currentPose.roll -= 360f;
        while (currentPose.tilt > 180f) currentPose.tilt -= 360f;
        while (currentPose.flip > 180f) currentPose.flip -= 360f;
        while (currentPose.spin > 180f) currentPose.spin -= 360f;

        // The landing x is random between 1.1 times the x of column 1 and of column 7, that is
        // from -2.618 to 2.662. The landing y is a deep stack position in column 1.
        float leftX = computeX(1, 7, 7);
        float narrowing = 1.1f;
        float rightX = computeX(7, 7, 7);
        targetPose.x = leftX * narrowing + Common.instance.random.nextFloat() * (rightX * narrowing - leftX * narrowing);
        targetPose.y = computeY(1, 7, 7);
        targetPose.lift = 0.0f; // flat, not raised
        targetPose.twist = 0;
        targetPose.turn = 0;
        targetPose.roll = 0;
        targetPose.offsetX = 0;
        targetPose.offsetY = 0;
        targetPose.drop = 0;
        targetPose.tilt = 0;
        targetPose.flip = 0;
        targetPose.spin = 0;

        frame = 0;
        // Distance times 10, truncated. For example, a distance of 2 gives 20 frames; under 0.1
        // gives 0, so advanceStep starts the effect at once.
        frameCount = (int) (Math.sqrt((currentPose.x - targetPose.x) * (currentPose.x - targetPose.x) + (currentPose.y - targetPose.y) * (currentPose.y - targetPose.y)) * 10);
        launched = true;
        // Drawn on top during flight; advanceStep clears this when the card disappears.
        model.onTop = true;
    }

    public boolean isBusy()
    {
        return this.moving || this.dragging;
    }

    public void refreshModel()
    {
        this.model.reload();
    }

    /**
     * Skips cards parked at lift 5.0 or hidden; otherwise draws through Deck's shared animations
     * object, prepared with this model.
     */
    public void render(GL10 gl)
    {
        if (this.model.lift == 5.0f || hidden) return;
        Deck.instance.animations.prepare(this.model);
        Deck.instance.animations.draw(gl, false);
    }

    public void renderDefault(GL10 gl)
    {
        renderWith(gl, false);
    }

    /**
     * Draws the model directly, plus the effect once one exists during the ending sequence.
     */
    public void renderWith(GL10 gl, boolean fless)
    {
        this.model.draw(gl, fless);
        if (launched && effect != null) effect.draw(gl);
    }

    /**
     * Region test on the model's current position, not on a tween target.
     */
    public boolean isParked()
    {
        return this.model.x < 0.5f && this.model.y < -1.3f;
    }

    public Model getModel()
    {
        return this.model;
    }

    /**
     * Not launched gives false. While flying (lift not 5) it gives true, and after that it follows
     * the effect's own activity.
     */
    public boolean isAnimating()
    {
        if (!launched) return false;
        if (model.lift != 5.0f) return true;
        if (effect == null) return false;
        return effect.isActive();
    }

    /**
     * While a tween runs, this gives the destination rather than the on-screen position.
     */
    public float getX()
    {
        return this.moving ? this.targetPose.x : this.model.x;
    }

    public float getY()
    {
        return this.moving ? this.targetPose.y : this.model.y;
    }

    /**
     * Returns 0 for every input, so offsetX and offsetY rest at zero.
     */
    private static float computeOffsetX(int type, int row, int level)
    {
        return 0.0f;
    }

    private static float computeOffsetY(int type, int row, int level)
    {
        return 0.0f;
    }

    /**
     * Gives 180 for types 0–8 at level 0 and 0 otherwise; phase 7 tweens flip from 180 to this
     * value.
     */
    private static float computeFlip(int type, int row, int level)
    {
        return type >=0 && type <= 8 && level == 0 ? 180 : 0;
    }

    /**
     * For the deck (type 0), x fans right by 0.014 per row, so row 10 sits at -2.04. Columns 1–7
     * sit 0.8 apart, from -2.38 to 2.42. Reserve (8), waste (9) and types 10–13 depend on
     * deckOnRight, and any other type gives 0.
     */
    private static float computeX(int type, int row, int level)
    {
        if (type == 0)
        {
            return -2.18f + row * 0.014f;
        }

        if (type >= 1 && type <= 7)
        {
            return -2.38f + (type - 1) * 0.8f;
        }

        if (Common.instance.deckOnRight)
        {
            if (type >= 10 && type <= 13)
            {
                return -2.1f + (type - 10) * 0.76f;
            }

            // Only the newest waste cards spread. factor = row - wasteCount + wasteOffset, clamped
            // at 0. For example, wasteCount 10, wasteOffset 2 and row 9 give 1 * 0.135, so x is
            // 1.135.
            if (type == 9)
            {
                // three to left
                float factor = row - Deck.instance.getWasteCount() + Deck.instance.wasteOffset;
                factor *= 0.135f;
                if (factor < 0) factor = 0;
                return 1.0f + factor;
            }

            if (type == 8)
            {
                // reserve
                return 2.12f;
            }
        }
        else
        {
            if (type == 8)
            {
                // reserve
                return -2.11f;
            }

            if (type == 9)
            {
                // three to left
                float factor = row - Deck.instance.getWasteCount() + Deck.instance.wasteOffset;
                factor *= 0.15f;
                if (factor < 0) factor = 0;
                return -1.3f + factor;
            }

            // On the left-deck layout, types 10–13 run from (10 - 10.3)*0.76 = -0.228 to 2.052.
            if (type >= 10 && type <= 13)
            {
                return (type - 10.3f) * 0.76f;
            }
        }

        return 0;
    }

    private static float computeY(int type, int row, int level)
    {
        if (type == 0)
        {
            return 1.18f;
        }

        // Level 0 or 1 steps 0.06 per row from 0.5. Deeper levels count rows above the level and
        // then drop by stack spacing per level. For example, row 5 at level 3 gives 0.5 - 3*0.06 =
        // 0.32, minus twice the spacing.
        if (type >= 1 && type <= 7)
        {
            if (level > 1)
            {
                float vRatio = 0.5f - (row - (level-1)) * 0.06f;
                return vRatio - (level - 1) * Deck.instance.getStackSpacing(type);
            }
            return 0.5f - row * 0.06f;
        }

        if (type >= 8 && type <= 13)
        {
            return 1.25f - 0.005f * row;
        }

        return 0;
    }

    /**
     * The deck and types 8–13 lean at -27 degrees; columns and other types are flat.
     */
    private static float computeTwist(int type, int row)
    {
        if (type == 0 || (type >= 8 && type <= 13)) return -27.0f;

        if (type >= 1 && type <= 7)
        {
            return 0;
        }

        return 0;
    }

    /**
     * Deck row 0 is highest (0.51) and row 51 is at 0. active adds 0.35 in columns or 0.1 for
     * types 8–13; any other type gives 0.
     */
    private static float computeDrop(int type, int row, int level, boolean active)
    {
        if (type== 0)
        {
            return 0.01f * (51 - row);
        }

        if (type >= 1 && type <= 7)
        {
            return 0.008f * row + (active ? 0.35f : 0.0f);
        }

        if (type >= 8 && type <= 13)
        {
            return 0.28f + 0.011f * row + (active ? 0.1f : 0.0f);
        }

        return 0;
    }

    /**
     * Returns 0 for every input, so a resting lift is 0 and moveTo's start lift is the current
     * lift whenever that is not negative.
     */
    private static float computeLift(int type, int row, int level, boolean reserveUp)
    {
        return 0.0f;
    }

    /**
     * Maps a deal index to its column in deal order. Indices 0–6 go to columns 7 down to 1, 7–12
     * to columns 7 down to 2, and so on, filling 28 cards (7 + 6 + ... + 1). Every other index
     * goes to pile 8.
     */
    public static int pileOf(int cardIndex)
    {
        if (cardIndex == 0 || cardIndex == 7 || cardIndex == 13 || cardIndex == 18 || cardIndex == 22 || cardIndex == 25 || cardIndex == 27) return 7;
        if (cardIndex == 1 || cardIndex == 8 || cardIndex == 14 || cardIndex == 19 || cardIndex == 23 || cardIndex == 26) return 6;
        if (cardIndex == 2 || cardIndex == 9 || cardIndex == 15 || cardIndex == 20 || cardIndex == 24) return 5;
        if (cardIndex == 3 || cardIndex == 10 || cardIndex == 16 || cardIndex == 21) return 4;
        if (cardIndex == 4 || cardIndex == 11 || cardIndex == 17) return 3;
        if (cardIndex == 5 || cardIndex == 12) return 2;
        if (cardIndex == 6) return 1;
        return 8; // all else
    }

    /**
     * Marks the last card dealt to each column. Indices 6, 12, 17, 21, 24, 26 and 27 fall in
     * columns 1 to 7 in turn.
     */
    public static int faceOf(int cardIndex)
    {
        if (cardIndex == 6 || cardIndex == 12 || cardIndex == 17 || cardIndex == 21 || cardIndex == 24 || cardIndex == 26 || cardIndex == 27) return 1;
        return 0;
    }

    /**
     * Gives the deal pass of an index: 0–6 is pass 0, up to 27 as pass 6. From 28 upward it
     * returns index - 28, and negative input falls into pass 0.
     */
    public static int rowOf(int cardIndex)
    {
        if (cardIndex < 7) return 0;
        if (cardIndex < 13) return 1;
        if (cardIndex < 18) return 2;
        if (cardIndex < 22) return 3;
        if (cardIndex < 25) return 4;
        if (cardIndex < 27) return 5;
        if (cardIndex == 27) return 6;
        return cardIndex - 28;
    }
}
