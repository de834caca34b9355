/*
 * Plays one animation from GameCore.animations, either at a world point shifted by the camera or
 * at a screen point plus an offset, and reports when all its loops have played. animState[0] is
 * the frame index given to the Animation, and animState[1] is a second counter that must be 0 for
 * the key-frame and hit-frame checks. draw acts only for the depth layer that matches.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteEffect
{
	public short[] animState = new short[2];
	public short animType = 0;
	public short animAction = 0;
	
	public int worldX = -100;
	public int worldY = -100;
	public int depth = 0;
	public boolean followCamera;
	public int offsetX = 0;
	public int offsetY = 0;
	/**
	 * draw returns true when a decrement lands on 0; with 3 loops, the end of the third run
	 * returns true.
	 */
	public int remainingLoops;
	
	public SpriteEffect(short animId, short action, int worldX, int worldY, int offsetX, int offsetY, boolean followCamera, int loops, int depth, Actor owner)
	{
		this.animType = animId;
		this.animAction = action;
		this.reset();
		this.worldX = worldX;
		this.worldY = worldY;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.followCamera = followCamera;
		this.remainingLoops = loops;
		this.depth = depth;
	}
	
	public final boolean draw(Graphics g, int screenX, int screenY, int depth)
	{
		if (this.depth == depth)
		{
			// Frames advance only on the matching depth, so an effect whose depth is never drawn
			// stays on the same frame.
			this.advanceFrame();
			try
			{
				Animation anim = GameCore.animations[this.animType];
				if (this.followCamera)
					anim.drawFrame(g, this.animAction, this.animState[0], this.worldX - GameCore.cameraX, this.worldY - GameCore.cameraY, false);
				else
					anim.drawFrame(g, this.animAction, this.animState[0], screenX + this.offsetX, screenY + this.offsetY, false);
			}
			catch (Exception e)
			{
				// Drawing errors are printed and swallowed, so the loop count below still updates.
				e.printStackTrace();
			}
			
			// The decrement happens only on the last tick of a run. With 2 loops left, the first
			// end leaves 1 and returns false.
			if (this.hasEnded() && --this.remainingLoops == 0)
				return true;
		}
		
		return false;
	}
	
	public final void reset()
	{
		this.animState[1] = 0;
		this.animState[0] = 0;
	}
	
	public final boolean hasEnded()
	{
		return GameCore.animations[this.animType].isLastTick(this.animAction, this.animState);
	}
	
	public final boolean isAtKeyFrame()
	{
		boolean keyFrame = GameCore.animations[this.animType].isKeyFrame(this.animAction, this.animState[0]);
		return this.animState[1] == 0 && keyFrame;
	}
	
	public final boolean isAtHitFrame()
	{
		int hitValue = GameCore.animations[this.animType].getHitValue(this.animAction, this.animState[0]);
		return this.animState[1] == 0 && hitValue != 0;
	}
	
	public final void advanceFrame()
	{
		GameCore.animations[this.animType].advance(this.animAction, this.animState);
	}
}
