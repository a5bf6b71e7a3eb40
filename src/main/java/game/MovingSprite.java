/*
 * A sprite that moves by a fixed velocity each tick while its animState is 10 and stops when it
 * lands exactly on its target. With endAction 0 it also marks the scene finished. It draws as
 * animation 38 of the player sprite.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class MovingSprite extends Sprite2
{

	private int targetX, targetY;
    private int vX, vY;
    public byte endAction;
    public byte animState;

    public void reverse()
    {
        vX*= -1;
        vY*= -1;
    }

    public void start(  int x, int y, int vx, int vy, byte endAction  )
    {
        // The target is the start point shifted left 10 bits; advance compares posX and posY with
        // it directly and stops only on an exact match.
        this.targetX = x << 10;
        this.targetY = y << 10;

        setX(x);
        setY(y);

        vX = vx;
        this.vY = vy;
        this.endAction = endAction;
        animState = 10;

        super.active = true;
    }

    /**
     * 1 when moving left, otherwise 0.
     */
    public byte getDirection()
    {
        if( vX < 0 )
            return 1;
        return 0;
    }

    /**
     * Both frame bounds give frames 2 to 3 for every animState.
     */
    public int getFrameEnd()
    {
        switch( animState  )
        {
            case 10:
                return 3;
        }

        return 3;
    }

    public int getFrameStart()
    {
        switch( animState )
        {
            case 10:
                return 2;
        }

        return 2;
    }

    public void tick( long now )
    {
        switch( animState )
        {
            case 10:
                advance();
                break;
        }
    }

    private final void advance()
    {
        posX+= vX;
        posY+= vY;

        if( posX == this.targetX && posY == this.targetY )
        {
            super.active = false;

            if( endAction == 0 )
                GameUtils.sceneState.finished = true;
        }
    }
    
    /**
     * Clipped to the view band set in GameUtils and drawn relative to the camera offset.
     */
    public void paint( final Graphics g, final long now, final int offX, final int offY )
    {        
        //move clip
        g.setClip( 0, GameUtils.viewY, 132, GameUtils.viewHeight );
        switch( animState )
        {
            case 10:
                GameCanvas.playerSprite.drawAnim( g, 38, now, getX() - offX, getY() - offY, true );
                break;
        }
    }
}
