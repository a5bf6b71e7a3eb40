/*
 * Dialog runs modal screens: the static entry points build a Dialog, store it in canvas.dialog and
 * block in runLoop until a key handler clears m_running, then return selected or the typed text.
 * runLoop calls update at fixed ticks and repaints the canvas after any tick that ran. m_stype
 * picks the layout, drawing and timing in the constructor, update and paint. m_mode picks what the
 * keys do and whether soft keys are drawn. Key counts, held keys, typed text, save records and
 * music state are shared through GameCanvas and GameMIDlet statics, so only one dialog can be live
 * at a time.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.alexa.GameMIDlet;

public final class Dialog {

	/**
	 * Result handed back by runScreen: the key handlers set 1 or 2 for confirm or the right soft
	 * key in mode 1, and the cursor index or 0 in mode 5.
	 */
	public int selected = 0;
    public GameCanvas m_canvas;
    public Image image;
    /**
     * m_mode decides what the keys do and whether soft keys are drawn, and m_stype decides the
     * layout, the drawing and whether update scrolls or fades.
     */
    public int m_mode = 0;
    public int m_stype = 0;
    /**
     * Time the stype 4 or 5 screen was built; the stype 5 fade measures its 2000 ms from here.
     */
    public long started;
    /**
     * Overlay strength for the stype 5 fade, going from 255 down to 0.
     */
    public int alpha;
    /**
     * Keys are handled only once this is true; it starts false for stype 4 and 5 and is set when
     * the scroll reaches its end or the fade finishes.
     */
    public boolean done = false;
	public TextRenderer textRenderer;
    public char[] body = "".toCharArray();
    /**
     * Row breakdown of body from wrapText; its length is the row count the scroll limits and
     * drawTiles use.
     */
    public short[][] bodyTiles;
    public char[] title = "".toCharArray();
    public int dialogWidth = 92;
	public int dialogHeight = 0;
    public int dialogY = 0;
    public int textWidth = 0;
    public int textX = 0;
    /**
     * dialogHeight minus 20, the height the text rows are centred and clipped in.
     */
    public int textHeight = 0;
    /**
     * Top of the first drawn text row; textY is the top of the typed-text box used in mode 4.
     */
    public int myTextY = 0;
    public int textY = 0;

    private int cursor;
    /**
     * Indices into GameCanvas.strings for the options menu; with three entries the middle one
     * becomes the music on/off toggle.
     */
    private int[] optionIds         = {30, 17, 31};
    private byte optionCount = (byte)optionIds.length;

    /**
     * Held-scroll direction that update repeats each tick: -1 none, 1 up, 2 down.
     */
    public int scrollDir = -1;
	public boolean scrollable = false;
	public int scrollY = 0;
    public int visibleItemCount = 0;
	public int keyType;
    /**
     * Pixel limit for scrollY on the records screen (stype 1); other screens take their limit from
     * the row count.
     */
    public int maxScroll = 0;
    /**
     * Cleared by the key handlers to end runLoop and hand control back to the caller.
     */
    private boolean m_running;

    /**
     * The layout is chosen before the text is wrapped, because wrapText needs textWidth and the
     * scroll checks need textHeight. Example for stype 0: a box 129 wide and 112 high at y 41,
     * text at x 11 and 109 wide, textHeight 92.
     */
    private Dialog( int mode, int stype, char[] body, char[] title, TextRenderer textRenderer,
            GameCanvas canvas, int keyType )
    {
        int h;

		m_mode = mode;
		m_stype = stype;

        this.body = body;
        this.title = title;
        this.keyType = (byte)keyType;
        this.textRenderer = textRenderer;
		m_canvas = canvas;

        switch( stype )
        {
            case 0:
            case 1:
            case 2:
			case 4:
				dialogHeight = 112;

                this.dialogWidth = 129;
                this.dialogY = 41;
                this.textX = 11;

                myTextY = dialogY + 10;
                this.textWidth = dialogWidth - 20;	
                
                this.textY = dialogY + (dialogHeight >> 1);
				break;

            case 3:
				this.bodyTiles = textRenderer.wrapText( this.body, this.textWidth );
				
                dialogHeight = 176;

                this.dialogY = 0;
                this.textX = 0;

                myTextY = 0;
                this.textWidth = 132;	
				break;

			// The options menu draws at fixed positions in drawOptions, so it skips all text
			// layout and handles keys from the first tick.
			case 6:
                done = true;
                scrollable = false;
                
                return;
        }

        // Stype 4 waits for its automatic scroll and stype 5 for its fade before reading keys;
        // every other screen reads keys at once.
        if( m_stype == 5 || m_stype == 4 )
        {
            started = System.currentTimeMillis();
            done = false;
        }
        else
        {
            done = true;
        }
		textHeight = dialogHeight-20;

        // A title on the records screen pushes the rows down 2 pixels and takes those 2 pixels off
        // the text height.
        if( this.title != null && stype == 1 )
        {
            this.myTextY += 2;
            textHeight -= 2;
        }

        if ( this.body != null )
        {
            this.bodyTiles = textRenderer.wrapText( body, textWidth);
        }

        switch( stype )
        {
			case 1:
				// No records yet: drawRecords shows "NO RECORDS" and there is nothing to scroll.
				if( GameCanvas.saveRecords == null )
				{
					h = 0;
					break;
				}
				// Each record takes 22 pixels plus a 2-pixel gap between records, as in
				// drawRecords. Example: 5 records give 110 + 8 = 118, so maxScroll = 118 - 112 =
				// 6.
				h = ( GameCanvas.saveRecords.length * 22)
					+  ( GameCanvas.saveRecords.length - 1) * 2;

				maxScroll = h - this.dialogHeight;

                // More saved entries than loaded records means drawRecords may draw a ". . ." row
                // of 22 pixels, so the limit grows by one row.
                if ( GameCanvas.saveCount > GameCanvas.saveRecords.length )
                {
                    maxScroll += 22;
                }
				if( maxScroll > (dialogHeight) )
				{
					scrollable = true;
				}
				else
				{
					scrollable = false;
				}		
				break;
			default:
				// Total text height with no gap after the last row. Example with rowHeight 8 and
				// rowGap 2: 12 rows give 120 - 2 = 118 pixels.
				h = ( ( bodyTiles.length * ( textRenderer.rowHeight + textRenderer.rowGap ) ) - textRenderer.rowGap );
				break;
        }

        scrollDir = -1;

        // This can turn scrolling on even when the records check above turned it off, for example
        // 118 > 92.
        if( h > textHeight )
            scrollable = true;

        // Whole rows that fit, e.g. 92 / 10 = 9. The next lines centre that block of rows in the
        // text area, and scrolling text sits one rowGap lower. Example: 51 + 46 - 45 = 52.
        visibleItemCount = textHeight / ( textRenderer.rowHeight + textRenderer.rowGap );

        //SETTING TEXT POSITION
        if( scrollable )
			myTextY = myTextY + ( textHeight >> 1 ) - ( visibleItemCount * ( textRenderer.rowHeight + textRenderer.rowGap ) >> 1 ) + textRenderer.rowGap;
        else
			myTextY = myTextY + ( textHeight >> 1 ) - ( visibleItemCount * ( textRenderer.rowHeight + textRenderer.rowGap ) >> 1 );
    }
    
	/**
	 * Draws the cursor box from x to x + w and two lines at its mid-height that reach out to x = 2
	 * and x = 129.
	 */
	private static void drawSelector( final Graphics g, int x, int y, int w )
	{
		g.setColor( -7973347 );
        g.drawRect( x, y, w, GameCanvas.CURSOR_HEIGHT);
        g.drawLine( 2, y + 6, x, y + 6  );
        g.drawLine( x + w, y + 6, 129, y + 6);
	}    

	/**
	 * Draws the options menu: a stepped frame, the title, one centred row per option with the
	 * selector on the cursor row, then the soft keys.
	 */
	private final void drawOptions( Graphics g )
    {
        final int textHeight = 12;
        int y = 55;
        int i;
        int itemSpacing = 16;
        // Centres the 12-pixel selector box on a font row, so the box starts textOffset pixels
        // above the row top.
        int textOffset =  ( textHeight - GameCanvas.font.rowHeight ) >> 1;

        // Each rectangle is inset 2 pixels from the one before it and painted in a lighter colour,
        // which gives a graded frame.
        g.setColor( 3345409 );
		g.fillRect(0, 0, 132, 176);
        g.setColor( 7157769 );
        g.fillRect( 5, 11, 121, 154);
        g.setColor( 9857574 );
        g.fillRect( 7, 13, 117, 150);
        g.setColor( 11174197 );
        g.fillRect( 9, 15, 113, 146);
        g.setColor( 12097357 );
        g.fillRect( 11, 17, 109, 142);
        g.setColor( 13349225 );
        g.fillRect( 13, 19, 105, 138);
        g.setColor( 14469253 );
        g.fillRect( 15, 21, 101, 134);
        g.setColor( 15655085 );
        g.fillRect( 17, 23, 97, 130);

        if( title != null && title.length > 0 )
        textRenderer.drawText( g, title, 13, 22, 103, textHeight, Graphics.HCENTER|Graphics.VCENTER );
		
		// Picks the on or off label from the current music state, so it changes on the repaint
		// after a toggle.
		String musicLabel = GameMIDlet.musicEnabled ? GameCanvas.strings[19] : GameCanvas.strings[20] ;

        for( i = 0; i < optionCount; i++ )
        {
            if( i == cursor )
			{
				drawSelector( g, 22, y - textOffset, 88 );				
			}
			g.setClip( 0, 0, 132, 176); 
			
			// Only the middle option shows the music label, matching the toggle in handleMenuKeys.
			if( this.optionCount == 3 && i == 1)
				textRenderer.drawText( g, GameCanvas.strings[optionIds[i]] + " " + musicLabel, 66, y, Graphics.TOP|Graphics.HCENTER );
			else
				textRenderer.drawText( g, GameCanvas.strings[optionIds[i]], 66, y, Graphics.TOP|Graphics.HCENTER );
            		
            y += itemSpacing;
        }
        g.setClip( 0, 0, 132, 176);
		GameCanvas.drawSoftKeys( g, this.keyType );
    }

	/**
	 * Runs once per tick: stype work (automatic scroll or fade), then the mode 4 soft-key choice,
	 * then key handling once done is set, then the held-scroll repeat.
	 */
	private void update()
    {
		switch( m_stype )
        {
            case 4:
				this.scrollDown();
				break;

            case 5:
                long tick = System.currentTimeMillis() - started;

                if( tick > 2000 )
                {
                    done = true;
                }
                else 
                {
                    // Linear fade over the 2000 ms, from 255 at the start toward 0 at the end.
                    alpha = GameUtils.interpolate( 255, 0, tick, 2000 );
                }
                break;
        }

        switch( m_mode )
        {
            // keyType bit 1 allows confirming in handleKeys: 4 and 8 leave it clear and 9 sets it,
            // so input is accepted only once 3 or more characters are typed.
            case 4:
                if( GameCanvas.typedText.length() == 0 )
                {
                    this.keyType = 4;
                }
                else if( GameCanvas.typedText.length() < 3 )
                {
                    this.keyType = 8;
                }
                else if( GameCanvas.typedText.length() >= 3 )
                {
                    this.keyType = 9;
                }
                break;
        }
        // The options menu (stype 6) uses cursor navigation; every other screen uses the
        // scroll-and-confirm handler.
        if( done )
        {
            switch( m_stype )
            {
                case 6:
                    this.handleMenuKeys();
                    break;
                default:
                    this.handleKeys();
                    break;
            }
        }

        // Repeats the last scroll every tick while held. handleKeys resets scrollDir to -1 once all
        // scroll keys are released.
        if( scrollable )
        {
            if( scrollDir == 1 )
            {
                this.scrollUp();
            }
            else if( scrollDir == 2 )
            {
                this.scrollDown();
            }
        }
    }

	private final void handleMenuKeys()
    {
        // Up/2 move back and stop at the first option. Down/8 move forward and wrap. The
        // else gives back-movement priority when both are pressed.
        if( GameCanvas.keyPressCount[GameCanvas.KEY_UP_INDEX] > 0 || GameCanvas.keyPressCount[GameCanvas.KEY_NUM2_INDEX] > 0 )
        {
            cursor--;
            if( cursor < 0 )
			{
                cursor = 0;
            }
        }

        else

        if( GameCanvas.keyPressCount[GameCanvas.KEY_DOWN_INDEX] > 0 || GameCanvas.keyPressCount[GameCanvas.KEY_NUM8_INDEX] > 0 )
        {
            cursor = ( cursor + 1 ) % optionCount ;
        }

        // Confirm (left soft, fire or 5): mode 0 closes, mode 1 closes with 1, and mode 5 either
        // toggles music or closes with the cursor index.
        if( GameCanvas.keyPressCount[GameCanvas.KEY_LEFT_SOFT_INDEX] > 0 || GameCanvas.keyPressCount[GameCanvas.KEY_FIRE_INDEX] > 0 || GameCanvas.keyPressCount[GameCanvas.KEY_NUM5_INDEX] > 0 )
        {
            switch( m_mode )
            {
                case 0:
                    m_running = false;
                    break;

                case 1:
                    this.selected = 1;
                    m_running = false;
                    break;

                case 5:
                    // The toggle keeps the menu open and sets the SoundManager state from the
                    // music flag before starting or stopping the game music.
                    if( optionCount == 3 && cursor == 1)
                    {
                        GameMIDlet.musicEnabled = !GameMIDlet.musicEnabled;

                        SoundManager.getInstance().enabled = GameMIDlet.musicEnabled;

                        if( GameMIDlet.musicEnabled )
                            SoundManager.getInstance().play( GameCanvas.musicGame );
                        else
                            SoundManager.getInstance().stop();
                    }
                    else
                    {
                        selected = cursor;
                        m_running = false;
                    }
                    break;
            }
        }

        // Right soft closes mode 0 with selected unchanged, mode 1 with 2 and mode 5 with 0; in
        // any other mode the menu stays open.
        if( GameCanvas.keyPressCount[GameCanvas.KEY_RIGHT_SOFT_INDEX] > 0 )
        {
            switch( m_mode )
            {
                case 0:
                    break;

                case 1:
                    selected = 2;
                    break;
					
				case 5:
					selected = 0;
					break;
				
                default:
                    return;
            }
            m_running = false;
        }
    }

    /**
     * Handles keys for text and input screens: scrolling, confirm, right soft and clear. Each is
     * checked on its own, so one tick can act on several keys.
     */
    private void handleKeys()
    {
        if( scrollable
        && !GameCanvas.keyHeld[GameCanvas.KEY_UP_INDEX] && !GameCanvas.keyHeld[GameCanvas.KEY_NUM2_INDEX] && !GameCanvas.keyHeld[GameCanvas.KEY_DOWN_INDEX] && !GameCanvas.keyHeld[GameCanvas.KEY_NUM8_INDEX] )
        {
            scrollDir = -1;
        }

        // A new press scrolls one pixel at once and sets scrollDir, so update keeps scrolling for
        // as long as the key is held. Up wins over down.
        if( scrollable && ( GameCanvas.keyPressCount[GameCanvas.KEY_UP_INDEX] > 0 || GameCanvas.keyPressCount[GameCanvas.KEY_NUM2_INDEX] > 0 ) )
		{
            scrollDir = 1;
            scrollUp();
        }
        else if(scrollable &&  ( GameCanvas.keyPressCount[GameCanvas.KEY_DOWN_INDEX] > 0 || GameCanvas.keyPressCount[GameCanvas.KEY_NUM8_INDEX] > 0 )) 
		{
            scrollDir = 2;
            scrollDown();
        }

        if( GameCanvas.keyPressCount[GameCanvas.KEY_LEFT_SOFT_INDEX] > 0 || GameCanvas.keyPressCount[GameCanvas.KEY_FIRE_INDEX] > 0 || GameCanvas.keyPressCount[GameCanvas.KEY_NUM5_INDEX] > 0 )
        {
            switch( m_mode )
            {
                // Case 0 has no break and runs into case 1, so in both modes confirm closes with
                // selected 1.
                case 0:
                    this.selected = 1;
                    m_running = false;

                case 1:
                    this.selected = 1;
                    m_running = false;
                    break;
                case 4:
                    // Confirm only closes when keyType bit 1 is set, which update does for 3 or
                    // more typed characters.
                    if( ( keyType & 1 ) == 1 )
                    {
                        m_running = false;
                    }
                    break;
            }
        }

		if( GameCanvas.keyPressCount[GameCanvas.KEY_RIGHT_SOFT_INDEX] > 0 )
        {
            switch( m_mode )
            {
                // selected becomes 2 even when neither keyType bit 2 nor bit 4 is set and the
                // dialog stays open.
                case 1:
                    selected = 2;

                    if( ( keyType & 2 ) == 2 )
                    {
                        m_running = false;
                    }

                    if( ( keyType & 4 ) == 4 )
                    {
                        m_running = false;
                    }
                    break;

                // In input mode the right soft key erases one character, and on empty text it
                // cancels the box.
                case 4:
					deleteLastChar();
                    break;
            }
        }

        // Each queued clear press deletes one character and is used up here, so several presses in
        // one tick erase several characters.
        while(GameCanvas.keyPressCount[GameCanvas.KEY_CLEAR_INDEX] > 0)
        {
            deleteLastChar();
            GameCanvas.keyPressCount[GameCanvas.KEY_CLEAR_INDEX]--; 
        }

    }

    /**
     * Removes the last typed character, or ends the dialog when there is none left. That is how
     * the input box is cancelled.
     */
    private void deleteLastChar()
    {
        // The next press of the key that typed the deleted letter types anew, not cycles.
        GameCanvas.lastKey = 0;
        if(GameCanvas.typedText.length() > 0)
        {
            GameCanvas.typedText.deleteCharAt(GameCanvas.typedText.length() - 1);
        }
        else
        {
            m_running = false; // cancel the textbox
        }
    }

    /**
     * Moves down one pixel and clamps. On text screens, reaching the last full view also sets
     * done, which ends the stype 4 automatic scroll and lets keys through.
     */
    private void scrollDown()
    {
        scrollY++;

        switch( m_stype )
        {
        	case 1:
                if( scrollY >= maxScroll )
                {
                    scrollY = maxScroll;
                }
				break;
				
            default:
                // The limit scrolls until the last row is in view. Example: 12 rows, 9 visible and
                // a pitch of 10 give a limit of 30 pixels.
                if( scrollY >= ( bodyTiles.length - visibleItemCount ) * ( textRenderer.rowHeight + textRenderer.rowGap ) )
                {
                    scrollY = ( bodyTiles.length - visibleItemCount ) * ( textRenderer.rowHeight + textRenderer.rowGap );

                    done = true;
                }
                break;
        }

        // A list or body shorter than the view has nothing to scroll, so it stays at the top.
        if( scrollY < 0 )
        {
            scrollY = 0;
        }
    }

    /**
     * Moves up one pixel, stopping at 0.
     */
    private void scrollUp()
    {
        scrollY--;
        if( scrollY < 0 )
        {
            scrollY = 0;
        }
    }

    /**
     * Blocks the caller until m_running is cleared, stepping update in fixed TICK_MILLIS ticks
     * from an accumulated elapsed time.
     */
    private void runLoop()
    {                
        // Zeroing the accumulator means the dialog starts with no backlog of ticks.
        GameCanvas.lastFrameTime = System.currentTimeMillis();
        GameCanvas.timeAccum = 0;

        m_running = true;

        while ( m_running )
        {
            GameCanvas.frameUpdated = false;
            // Runs as many ticks as the elapsed time covers, calling updateKeyState before each,
            // and stops mid-batch once a handler closes the dialog.
            for( GameCanvas.timeAccum += GameCanvas.ellapsedFrameMillis(); GameCanvas.timeAccum > GameCanvas.TICK_MILLIS && m_running; GameCanvas.timeAccum -= GameCanvas.TICK_MILLIS )
            {
                GameCanvas.updateKeyState();
                GameCanvas.frameUpdated = true;
                this.update();
            }

            // Repaints only after a tick ran; serviceRepaints waits until the paint is finished.
            if ( GameCanvas.frameUpdated )
            {
                m_canvas.repaint();
                m_canvas.serviceRepaints();
            }
			
            try 
            {
                // A short sleep on each pass so the loop does not spin while it waits for time to
                // build up.
                Thread.sleep( 5 );
            }
            catch(InterruptedException ex)
            {
				ex.printStackTrace();
            }
        }
    }

    /**
     * Draws according to m_stype: stype 5 game over fade, stype 4 scrolling text over an image,
     * stype 3 full screen, stype 6 options, stype 1 records, and the boxed layout for the rest.
     */
    public final void paint(final Graphics g)
    {
		switch( m_stype )
        {
			// Image drawn centred on black, covered by a fade overlay built from alpha, with "GAME
			// OVER" and the strings[32] label at the bottom left.
			case 5:
                g.setClip( 0, 0, 132, 176 );
				g.setColor( -16777216 );
				g.fillRect( 0, 0, 132, 176 );
				// The image is centred vertically.
				g.drawImage(image, 0,  (176 - image.getHeight() ) >> 1, Graphics.TOP|Graphics.LEFT );
				// The overlay is built again on every paint, so it follows alpha as update lowers
				// it.
				g.drawImage( GameUtils.fadeImage( 132, image.getHeight(), alpha, 0 ), 0, (176-image.getHeight() ) >> 1, Graphics.TOP|Graphics.LEFT );
				GameCanvas.font.drawText( g, "GAME OVER", 0, 0, 132, 176, Graphics.HCENTER|Graphics.VCENTER );
				GameCanvas.font.drawText( g, GameCanvas.strings[32], 3, 176 - (GameCanvas.font.rowHeight + 3), Graphics.TOP|Graphics.LEFT );
				break;
			case 4:
                g.setClip( 0, 0, 132, 176 );
				g.setColor( -16777216 );
				g.fillRect( 0, 0, 132, 176 );
				g.drawImage(image, 0,  (176 - image.getHeight() ) >> 1, Graphics.TOP|Graphics.LEFT );
				// Sub-row scrolling: the first row drawn is scrollY / pitch, moved up by scrollY %
				// pitch. Example: scrollY 23 with pitch 10 starts at row 2, shifted up 3 pixels.
				textRenderer.drawTiles( g, body, bodyTiles, textX, myTextY - scrollY % ( textRenderer.rowHeight + textRenderer.rowGap ), textWidth - 5, 
				Graphics.HCENTER, 
				scrollY / ( textRenderer.rowHeight + textRenderer.rowGap ), 
				visibleItemCount );
				
				GameCanvas.font.drawText( g, GameCanvas.strings[32], 3, 176 - (GameCanvas.font.rowHeight + 3), Graphics.TOP|Graphics.LEFT );
				break;
				
			// Full-screen text. Drawing is clipped to the text area so scrolled rows are cut at
			// its edges, then the clip is reset for the box, arrows and soft keys.
			case 3:
                g.setClip( 0, 0, 132, 176 );
				g.setColor( -16777216 );
				g.fillRect( 0, 0, 132, 176 );
                if( title != null && title.length > 0 )
                textRenderer.drawText( g, title, 13, 22, 103, 12, Graphics.HCENTER|Graphics.VCENTER );

                g.setClip( textX, myTextY, textWidth, textHeight );

                switch( m_mode )
                {
                    case 0:
                    case 1:
                    case 2:
                        if( scrollable )
                        {
                            textRenderer.drawTiles( g, body, bodyTiles, textX, myTextY - ( scrollY % ( textRenderer.rowHeight + textRenderer.rowGap ) ), textWidth - 5, Graphics.HCENTER, ( scrollY / ( textRenderer.rowHeight + textRenderer.rowGap ) ), visibleItemCount );
                        }
                        else
                        {
                            textRenderer.drawText( g, body, textX, myTextY, textWidth, textHeight, Graphics.HCENTER|Graphics.VCENTER );
                        }
                        break;

                    case 4:
                        textRenderer.drawText( g, body, textX, myTextY, textWidth, textHeight, Graphics.TOP|Graphics.HCENTER );
                        break;
                }

                g.setClip( 0, 0, 132, 176 );

                // In input mode the typed text is drawn centred in a 16-pixel box at textY.
                switch( m_mode )
                {
                    case 4:
                    	//draw textbox
                        g.drawRect(1, textY, 129, 15);
                    	//draw user input
                        textRenderer.drawText( g, GameCanvas.typedText.toString(), 4, textY, 124, 16, Graphics.HCENTER|Graphics.VCENTER );
                    	break;
                }

                if( scrollable )
                {
                    drawScrollArrows( g, -13925469 );
                }

                // Mode 2 screens show no soft-key labels.
                switch( m_mode )
                {
                    case 2:
                        return;
                }
                GameCanvas.drawSoftKeys(g, this.keyType);
				break;
            case 6:
                drawOptions( g );
            	break;
			case 1:
				drawRecords( g );
				break;
				
			// Boxed layout used by stype 0 and 2. The clip matches the 129 by 112 box at y 41 set
			// up in the constructor.
			default:
				g.setClip( 0, 0, 132, 176 );

				if( title != null && title.length > 0 )
				textRenderer.drawText( g, title, 13, 22, 103, 12, Graphics.HCENTER|Graphics.VCENTER );
				g.setClip( 1, 41, 129, 112 );

				switch( m_mode )
				{
					case 0:
					case 1:
					case 2:
						if( scrollable )
						{
							textRenderer.drawTiles( g, body, bodyTiles, textX, myTextY - ( scrollY % ( textRenderer.rowHeight + textRenderer.rowGap ) ), textWidth, Graphics.HCENTER, ( scrollY / ( textRenderer.rowHeight + textRenderer.rowGap ) ), visibleItemCount );
						}
						else
						{
							textRenderer.drawText( g, body, textX, myTextY, textWidth, textHeight, Graphics.HCENTER|Graphics.VCENTER );
						}
						break;

					case 4:
						textRenderer.drawText( g, body, textX, myTextY, textWidth, textHeight, Graphics.TOP|Graphics.HCENTER );
						break;
				}

				g.setClip( 0, 0, 132, 176 );

				switch( m_mode )
				{
					case 4:
						g.drawRect(1, textY, 129, 15);
						textRenderer.drawText( g, GameCanvas.typedText.toString(), 4, textY, 124, 16, Graphics.HCENTER|Graphics.VCENTER );
						break;
				}

				if( scrollable )
					drawScrollArrows( g, -13925469 );

				switch( m_mode )
				{
					case 2:
						return;
				}

				GameCanvas.drawSoftKeys( g, this.keyType );
				break;
		}
    }

    // two small triangles at the bottom hint that the text can be scrolled
    public static final void drawScrollArrows(final Graphics g, final int rgb )
    {
        int x, y, b;
        final int w        = 132;
        final int count        = 5;
        final int baseY      = 160;
        final int RATIO     = 2;
        final int SIZE        = 9;

        g.setColor( rgb );
        g.setClip( 0, 0, 132, 176 );

        // Five lines per arrow, each 2 pixels shorter and 1 pixel further right: widths 9, 7, 5,
        // 3, 1 from x 56 to 60. The left arrow narrows upward from y 165 to 161, and the right
        // one, 11 pixels over, narrows downward from y 160 to 164.
        for( int s = 0; s < count; s++ )
        {
            b = SIZE - s * RATIO;
            x = ((w - (b+RATIO))>>1) - 4;
            y = baseY - s + 5;
            g.drawLine( x, y, x + b, y );
            g.drawLine( x + 11, baseY + s, x + b + 11, baseY + s );
        }
    }
    
	/**
	 * Draws the records list: rank, name, code and time on two lines per 22-pixel row. The
	 * player's own entry is highlighted, and a ". . ." row marks skipped ranks.
	 */
	private void drawRecords( final Graphics g )
	{        
		int rank;
        String item;
        String id;
		final int OFFSET = 2;
        int prev = 0;
        byte shadow;

        if( title != null && title.length > 0 )
        	textRenderer.drawText( g, title, 13, 22, 103, 12, Graphics.HCENTER|Graphics.VCENTER );
        if( GameCanvas.saveRecords == null )
        {
            GameCanvas.font.drawText( g, "NO RECORDS", 0, 0, 132, 176, Graphics.HCENTER|Graphics.VCENTER );
        }
        else
        {
            // The list starts at the box top and moves up by scrollY; the clip cuts rows to the
            // box.
            int cur = 41 - scrollY;
            g.setClip( 1, 41, 129, 112);

            for( int i = 0; i < GameCanvas.saveRecords.length; i++ )
            {
                rank = GameCanvas.saveRecords[i].index;
                
                // prev starts at 0, so a first record with rank above 1, or any jump of more than
                // one rank, gets a ". . ." row of 22 pixels with no 2-pixel gap.
                if( rank > prev + 1 )
                {                    
                    GameCanvas.font.drawText( g, ". . .", 1, cur, 103, 22, Graphics.HCENTER|Graphics.VCENTER );
                    cur += 22;
                }
                
				item = GameCanvas.saveRecords[i].name;
				id = GameCanvas.saveRecords[i].code;
				long sc = GameCanvas.saveRecords[i].time;

                // The row whose code equals the player's name gets a filled background.
                if( GameMIDlet.playerName.toString().equals(id) )
                {
                    g.setColor( -15376720 );
                    g.fillRect( 0, cur, 132, 22 );
                }
                    
                    GameCanvas.font.drawText( g,  Integer.toString(rank), 4, cur + 3, 22, 8, Graphics.HCENTER|Graphics.VCENTER );
                    GameCanvas.font.drawText( g, item, 37, cur + 3, 13, 8, Graphics.HCENTER|Graphics.VCENTER );
					// The code line is drawn with the font shadow turned off, and the shared
					// font's shadow is put back straight after.
					shadow = GameCanvas.font.shadow;
					GameCanvas.font.shadow = 0;

                    GameCanvas.font.drawText( g, id, 31, cur + 14, 45, 8, Graphics.HCENTER|Graphics.VCENTER );

					GameCanvas.font.shadow = shadow;
					GameCanvas.font.drawText( g, "" + sc, 102, cur + 3, Graphics.TOP|Graphics.RIGHT );
				prev = rank;
                // Moves to the next record: 22 pixels of row plus the 2-pixel gap counted in the
                // constructor.
                cur += 22 + OFFSET;
            }

        }
		if( scrollable )
		{
			drawScrollArrows( g, -13925469 );
		}
		
        if( m_mode != 2 )
        {
            GameCanvas.drawSoftKeys( g, this.keyType );
        }
    }
    
    /**
     * Shows a dialog and blocks until it closes, then returns selected. canvas.dialog refers to
     * the dialog only while it runs.
     */
    public static final int runScreen( int mode, int stype, char[] body, char[] title, TextRenderer textRenderer,
            GameCanvas canvas, int keyType )
    {
        canvas.dialog = new Dialog( mode, stype, body, title, textRenderer, canvas, keyType );
        canvas.dialog.runLoop();
		// selected is read before canvas.dialog is cleared.
		int selected = canvas.dialog.selected;

        canvas.dialog = null;
        
		GameUtils.invalidateBuffer();
		
		return selected;
	}
    
	/**
	 * Same as runScreen, but sets the image first, because the stype 4 and 5 paints draw it from
	 * the first frame.
	 */
	public static final int runScreenWithImage( int mode, int stype, char[] body, char[] title, TextRenderer textRenderer,
            GameCanvas canvas, int keyType, Image image )
    {
        canvas.dialog = new Dialog( mode, stype, body, title, textRenderer, canvas, keyType );
        canvas.dialog.image = image;
        canvas.dialog.runLoop();
        int selected = canvas.dialog.selected;

        canvas.dialog = null;
        
		GameUtils.invalidateBuffer();
		
		return selected;
	}
    
    /**
     * Runs a text input screen with textInputMode on and returns the typed text. Because the box
     * is cancelled only when the text is already empty, a cancel returns an empty string.
     */
    public static final String inputText( 
            char[] body, char[] title, TextRenderer textRenderer, GameCanvas canvas )
    {       
        GameCanvas.textInputMode = true;

        if(GameCanvas.typedText.length() > 0)
        {
            GameCanvas.typedText.delete(0, GameCanvas.typedText.length()); 
        }
        
        // Mode 4 in the boxed layout, starting with keyType 4, which does not allow confirming
        // until update sees 3 characters.
        canvas.dialog = new Dialog( 4, 2, body, title, textRenderer, canvas, 4 );
        
        canvas.dialog.runLoop();
       
        GameCanvas.textInputMode = false;
  
        canvas.dialog = null;
        
		GameUtils.invalidateBuffer();

        return GameCanvas.typedText.toString();
    }
    
    /**
     * Shows a mode 2 dialog (no soft keys) with a single forced paint and no loop or key handling,
     * then blocks until the thread ends. If the thread was never started, join returns at once.
     */
    public static void runAndWait( char[] body, TextRenderer textRenderer,
            Thread thread, GameCanvas canvas ) throws Exception
    {
        canvas.dialog = new Dialog( 2, 0, body, "".toCharArray(),
                textRenderer, canvas, -1 );
             
        canvas.repaint();
        canvas.serviceRepaints();
        
        thread.join();
        
        canvas.dialog = null;
        
        System.gc();
    }
}
