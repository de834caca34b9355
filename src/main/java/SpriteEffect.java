import javax.microedition.lcdui.Graphics;

public final class SpriteEffect
{
	public short[] animState = new short[2];
	public short animType = 0;
	public short animFrame = 0;
	
	public int screenX = -100;
	public int screenY = -100;
	public int activeTick = 0;
	public boolean followCamera;
	public int offsetX = 0;
	public int offsetY = 0;
	public int remainingTicks;
	
	public SpriteEffect(short type, short side, int screenX, int screenY, int offsetX, int offsetY, boolean followCamera, int ticks, int activeTick, Actor owner)
	{
		this.animType = type;
		this.animFrame = side;
		this.reset();
		this.screenX = screenX;
		this.screenY = screenY;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.followCamera = followCamera;
		this.remainingTicks = ticks;
		this.activeTick = activeTick;
	}
	
	public final boolean draw(Graphics g, int screenX, int screenY, int time)
	{
		if (activeTick == time)
		{
			this.advanceFrame();
			try
			{
				Animation cell2 = GameCore.animations[this.animType];
				if (this.followCamera)
					cell2.drawFrame(g, this.animFrame, this.animState[0], this.screenX - GameCore.cameraX, this.screenY - GameCore.cameraY, false);
				else
					cell2.drawFrame(g, this.animFrame, this.animState[0], screenX + this.offsetX, screenY + this.offsetY, false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			if (this.hasEnded() && --this.remainingTicks == 0)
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
		return GameCore.animations[this.animType].isLastCell(this.animFrame, this.animState);
	}
	
	public final boolean isAtKeyFrame()
	{
		boolean b = GameCore.animations[this.animType].hasExtra(this.animFrame, this.animState[0]);
		return this.animState[1] == 0 && b;
	}
	
	public final boolean isAtTimedFrame()
	{
		int isTimedFrame = GameCore.animations[this.animType].getExtra(this.animFrame, this.animState[0]);
		return this.animState[1] == 0 && isTimedFrame != 0;
	}
	
	public final void advanceFrame()
	{
		GameCore.animations[this.animType].advance(this.animFrame, this.animState);
	}
}
