/*
 * A full-screen canvas that keeps a five-slot high score table, stores it in a record store, and
 * lets the player type a name on the keypad by multi-tap. The constructor fills every slot with
 * defaults, then loadScores overwrites them from store "HS" plus the table index, or writes the
 * defaults when reading fails. insertScore puts a qualifying score into the arrays and opens name
 * entry in mode 0. keyPressed edits the name buffers, and the left soft key writes the name back,
 * saves and switches to the table in mode 2. The mode value selects both what renderScreen draws
 * and how keyPressed reacts, while setMode starts the thread that run() loops on.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class HighScoreCanvas extends GameCanvas implements Runnable
{
    /**
     * Milliseconds between cursor toggles in run for modes 0 and 1.
     */
    final static private int BLINK_TIME = 500;
    /**
     * Fetched again by each renderScreen call rather than kept from construction.
     */
    private Graphics g = null;
    /**
     * run loops only while this field holds its own thread, so assigning a new thread or null here
     * is how a running loop is stopped.
     */
    private Thread blinkThread = null;
    private Font font = null;
    /**
     * Lines drawn centred by drawLines in modes 3 to 8. They are set only by setMode, so those
     * modes must be entered through setMode.
     */
    private Vector textLines = null;
    private Renderable renderer = null;
    /**
     * Edit buffers for the two input fields. setInputs replaces both, and edits only append,
     * overwrite or delete at the end.
     */
    private StringBuffer firstInput = new StringBuffer();
    private StringBuffer secondInput = new StringBuffer();
    private boolean displayCursor = false;
    /**
     * Letters of the last digit key pressed, or empty after any other key; charIndex picks the
     * current one.
     */
    private String keyChars = null;
    /**
     * Focused field: 0 for the first buffer, 1 for the second.
     */
    private int inputIndex = 0;
    /**
     * Always the length of the focused buffer, because the cursor sits at the end of the text.
     */
    private int cursorPos = 0;
    /**
     * Slot being edited in modes 0 and 1, and the row that mode 2 scrolls into view.
     */
    private int selectedRow = 0;

    private int menuBarHeight = 0;
    private int charIndex = 0;
    /**
     * Set to 1 by the constructor, so tableIndex stays 0 and the LEFT and RIGHT handling in mode 2
     * finds no other table.
     */
    private int tableCount = 0;
    /**
     * Raw key codes compared in keyPressed; the constructor sets -6 and -7 here.
     */
    private int leftSoftKey = 0;
    private int rightSoftKey = 0;
    private int rowHeight = 0;
    private int labelY = 0;
    private int labelX = 0;
    public int labelColor = 0;
    public int fieldY = 0;
    public int fieldX = 0;
    public int fieldWidth = 0;
    private int label2Y = 0;
    private int label2X = 0;
    public int field2Color = 0;
    private int field2Y = 0;
    public int field2X = 0;
    public int field2Width = 0;
    private int mode = 0;
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Horizontal shift of the checker strip, stepped by run from 0 up to 2 * cellSize - 1.
     */
    private int scrollOffset = 0;
    /**
     * Side of one strip square; see the constructor for how it is derived from the width.
     */
    private int cellSize = 0;
    public int contentX = 0;
    public int contentY = 0;
    public int contentWidth = 0;
    public int highlightColor = 0xffffff;
    private int tableHeight = 0;
    public int offsetX = 0;
    public int offsetY = 0;
    public int tableWidth = 0;
    /**
     * Label index passed to the left soft key painter in mode 2: 10 at start, 2 after a score is
     * inserted.
     */
    private int messageIndex = 0;
    /**
     * Time of the last key handled in modes 0 and 1, used to decide between a new character and
     * cycling the current one.
     */
    private long lastKeyTime = 0;
    
    /**
     * Parallel arrays indexed [table][slot]; every shift must move all seven together or rows come
     * apart. A rank of -1 means no rank number is drawn, and filled marks a slot that holds a real
     * score.
     */
    private int[][] slotIds = null;
    private int[][] slotRanks = null;
    private boolean[][] filled = null;
    private boolean[][] isPlaceholder = null;
    private String[][] names = null;
    private String[][] descriptions = null;
    private int[][] scores = null;
    
    private String playerName = ""; 
    /**
     * Several loops also assume five slots through the literals 4 and 3.
     */
    final private byte slotCount = 5;

    /**
     * Selects the array row and the record store name "HS" plus this index.
     */
    private int tableIndex = 0;
    /**
     * Record id per table, -1 until one is read or added. saveScores adds a record while this is
     * -1 and overwrites it afterwards.
     */
    private int[] recordIds = null;

    /**
     * Counts slots holding a real score in the current table, from 0 to 5.
     */
    private int countFilled()
    {
        int filledCount = 0;
        
        for (int i = (slotCount - 1); i >= 0; --i)
            if (filled[tableIndex][i])
                ++filledCount;

        return filledCount;
    }
    
    /**
     * A score fails only when the last slot's score is at least as high and three or more slots
     * are filled; otherwise any positive score passes. Example: full table ending in 10, score 10
     * gives false; two filled slots with scores 90 and 80 and score 5 gives true; score 0 never
     * qualifies.
     */
    public final boolean canQualify(int score) 
    {
        if ((scores[tableIndex][slotCount - 1] >= score) && (countFilled() >= 3))
            return false;
        
        return score > 0;
    }
    
    public HighScoreCanvas(String playerName, Renderable renderer, Font font, int labelY, int menuBarHeight, int leftSoftKey, int rightSoftKey, int offsetY, int downKey, int tableHeight)
	{
		// false keeps key events delivered to keyPressed.
		super(false);
		
	    setFullScreenMode(true);
	    this.renderer = renderer;
		this.font = font;
		// Mode is set directly, not via setMode, so no thread starts here; showNotify later calls
		// setMode with this mode.
		mode = 2;
		tableCount = 1;
		this.offsetX = 15;
		this.offsetY = offsetY;
		this.tableWidth = 136;
		
		this.tableHeight = tableHeight;
		messageIndex = 10;
		this.leftSoftKey = -6;
		this.rightSoftKey = -7;
        keyChars = "";
        // Width rounded down to a multiple of 50, scaled to a tenth: width 176 gives (176/50)*5 =
        // 15, width 240 gives 20.
        cellSize = (getWidth() / 50) * 5;
        
        recordIds = new int[tableCount];
        slotIds = new int[tableCount][slotCount];
        slotRanks = new int[tableCount][slotCount];
        filled = new boolean[tableCount][slotCount];
        isPlaceholder = new boolean[tableCount][slotCount];
        names = new String[tableCount][slotCount];
        descriptions = new String[tableCount][slotCount];
        scores = new int[tableCount][slotCount];

        // Defaults: name "ABC", score 0, unfilled placeholder, rank j + 1. They stay in place when
        // no store exists and are then written by loadScores' fallback save.
        for (int i = 0; i <= (tableCount - 1); ++i)
        {
            recordIds[i] = -1;
            
            for (int j = 0; j < slotCount; ++j)
            {
                slotIds[i][j] = -1;
                slotRanks[i][j] = j + 1;
                names[i][j] = "ABC";
                descriptions[i][j] = "";
                scores[i][j] = 0;
                filled[i][j] = false;
                isPlaceholder[i][j] = true;
            }
        }
        	
        // Must follow the array setup above, since loading writes into the arrays and saving reads
        // all of them.
        loadScores();
        tableIndex = 0;  
    	screenWidth = this.getWidth();
    	screenHeight = this.getHeight();
    	// Each input box is the font height plus 3 pixels of padding above and below the text.
    	rowHeight = font.getHeight() + 6;
    	this.menuBarHeight = font.getHeight() + 6;
    	int spacing = 10;
    	int marginLeft = spacing;

    	fieldX = marginLeft;
    	labelX = fieldX + 3;
    	// First pass with 10-pixel spacing only measures how tall the two label and box pairs are.
    	setLabelY(spacing);
    	
    	marginLeft = spacing;
    	field2X = marginLeft;
    	label2X = field2X + 3;
    	// Places the second label just below the first box, which is 6 + font height tall.
    	setLabel2Y(fieldY + 6 + font.getHeight());
    	
    	int requiredHeight = field2Y + 6 + font.getHeight();
    	int inputsEndY = requiredHeight;

    	// Leftover height above the menu bar is split in three. Example: font 12, screen 208, bar
    	// 18: first pass ends at 70, so 120 is left and spacing is 40. The first label moves to 40
    	// and the second to 40 + 80 = 120.
    	if (inputsEndY < screenHeight - this.menuBarHeight) 
    	{
    	    int spaceLeft = (screenHeight - this.menuBarHeight) - inputsEndY;
    	    spacing = spaceLeft / (1 + 2); 

    	    setLabelY(spacing);
    	    setLabel2Y(label2Y + spacing * 2);
    	}

    	labelColor = 0xffffff;
    	fieldWidth = screenWidth - 2 * marginLeft;

    	field2Color = 0xffffff;
    	field2Width = screenWidth - 2 * marginLeft;
    	// Strip for modes 3, 5 and 8: one cell high, inset cellSize + 2 from each side, its top 2
    	// * cellSize + 2 above the bottom edge.
    	contentX = cellSize + 2;
    	contentY = screenHeight - 2 * cellSize - 2;
    	contentWidth = screenWidth - (cellSize * 2) - 4;
    }

    public final void insertScore(int score) 
    {
        if (!canQualify(score))
            return;
        
        // Starts name entry, and its cursor thread, before the table changes; the new row gets the
        // last saved playerName and an empty description.
        setMode(0);
    	String name = playerName;
    	String description = "";

        int slotIndex = findInsertIndex(score);
        int filledCount = countFilled();
        
        // With fewer than three real scores, the unfilled slot nearest the bottom (scanning up
        // from slot 4) is removed by moving every slot below it up one place. The last slot's
        // score is then zeroed, and the position is found again on the new order.
        if (filledCount < 3)
        {
            int j;
            
            for (j = 4; filled[tableIndex][j]; --j);
            
            for (int i = j; i < slotCount - 1; ++i) 
            {
                slotIds[tableIndex][i] = slotIds[tableIndex][i + 1];
                slotRanks[tableIndex][i] = -1;
                names[tableIndex][i] = names[tableIndex][i + 1];
                descriptions[tableIndex][i] = descriptions[tableIndex][i + 1];
                scores[tableIndex][i] = scores[tableIndex][i + 1];
                filled[tableIndex][i] = filled[tableIndex][i + 1];
                isPlaceholder[tableIndex][i] = isPlaceholder[tableIndex][i + 1];
            }    

            scores[tableIndex][slotCount - 1] = 0;
            slotIndex = findInsertIndex(score);
        }
        
        if (slotIndex != -1) 
        {
            // Moves slotIndex through 3 down one place; slot 4's old contents are dropped.
            for (int i = slotCount - 2; i >= slotIndex; i--) 
            {
                slotIds[tableIndex][i + 1] = slotIds[tableIndex][i];
                slotRanks[tableIndex][i + 1] = slotRanks[tableIndex][i];
                names[tableIndex][i + 1] = names[tableIndex][i];
                descriptions[tableIndex][i + 1] = descriptions[tableIndex][i];
                scores[tableIndex][i + 1] = scores[tableIndex][i];
                filled[tableIndex][i + 1] = filled[tableIndex][i];
                isPlaceholder[tableIndex][i + 1] = isPlaceholder[tableIndex][i];
            }
            
            slotIds[tableIndex][slotIndex] = -1;
            slotRanks[tableIndex][slotIndex] = slotIndex + 1;
            names[tableIndex][slotIndex] = name;
            descriptions[tableIndex][slotIndex] = description;
            scores[tableIndex][slotIndex] = score;
            filled[tableIndex][slotIndex] = true;
            isPlaceholder[tableIndex][slotIndex] = false;
            // Focuses the new row; keyPressed writes the typed name back into this slot.
            selectedRow = slotIndex;
            boolean fourthEmptyFound = false;
                
            // filled rows among the last three, below any empty row, get no rank
            for (int i = slotCount - 1; i >= 0; --i) 
            {
                // Example: all five filled leaves slots 3 to 5 unranked and ranks the top two 1
                // and 2. If slot 4 is empty, it sets the flag at once and every row gets i + 1.
                if (i >= slotCount - 3 && !fourthEmptyFound && filled[tableIndex][i]) 
                {
                    slotRanks[tableIndex][i] = -1;
                    continue;
                } 

                if (!fourthEmptyFound && !filled[tableIndex][i]) 
                    fourthEmptyFound = true;

                slotRanks[tableIndex][i] = i + 1;    
            }
        }

        // Puts the stored name in the first buffer and places the cursor after it.
        setInputs(names[tableIndex][selectedRow], descriptions[tableIndex][selectedRow], 0);
        messageIndex = 2;
    }

    /**
     * The render thread and the key handler both draw through g and wait in flushGraphics, so only
     * one of them renders at a time.
     */
    public final synchronized void renderScreen() 
    {
        // The Graphics object is fetched again on every call.
        g = getGraphics();

        switch(mode)
        {
            case 0:
            case 1:
            {
        		renderer.paintTitle(g);
        		g.setFont(font);
        		boolean focusOnFirstField = (inputIndex == 0);
        		
                g.setColor(labelColor);
        		g.drawString(renderer.getLabel(0), labelX + 3, labelY, Graphics.TOP | Graphics.LEFT);
        		renderer.paintBox(g, fieldX, fieldY, fieldWidth, rowHeight);
        		g.drawString(firstInput.toString(), fieldX + 3, fieldY + 3, Graphics.TOP | Graphics.LEFT);
                
        		// The cursor is drawn after the whole text, since editing only happens at the end.
        		if (focusOnFirstField && displayCursor)
        		{
        		  int xx = fieldX + 3 + font.stringWidth(firstInput.toString());
        		  g.drawLine(xx, fieldY + 3, xx, fieldY + 3 + font.getHeight());
        		}

        		if (mode == 1)
        		{
            		g.setFont(font);
            		boolean focusOnSecondField = (inputIndex == 1);
                    g.setColor(field2Color);
            		g.drawString(renderer.getLabel(1), label2X + 3, label2Y, Graphics.TOP | Graphics.LEFT);
            		renderer.paintBox(g, field2X, field2Y, field2Width, rowHeight);
            		g.drawString(secondInput.toString(), field2X + 3, field2Y + 3, Graphics.TOP | Graphics.LEFT);

            		if (focusOnSecondField && displayCursor) 
            		{
            		    int xx = field2X + 3 + font.stringWidth(secondInput.toString());
            		    g.drawLine(xx, field2Y + 3, xx, field2Y + 3 + font.getHeight());
                    }
        		}
              
        		drawText(g, renderer.getLabel(2));
        		String label;
            		
        		// With an empty field the right soft key leaves name entry (label 10); otherwise
        		// it deletes a character (label 3), matching keyPressed.
        		if (cursorPos == 0)
        		    label = renderer.getLabel(10);
        		else
        		    label = renderer.getLabel(3);
            		
        		renderer.paintRightSoftKey(g, label);
            
                break;
            }
            
            case 2:
            {
            	renderer.paintTitle(g);
            	int cellPadding = 3;
            	// Local row height, separate from the field used for input boxes.
            	int rowHeight = 4 + font.getHeight();
            	// Leaves room for a right-aligned rank as wide as "999" plus padding before the
            	// name column.
            	int nameX = 2 + font.stringWidth("999") + cellPadding;
            	int translateY = 0;
                
            	// Scrolls up by however far the selected row's bottom passes tableHeight. Example:
            	// row height 16, tableHeight 64, selectedRow 4 gives 80 - 64, so translateY is
            	// -16.
            	if (rowHeight * (selectedRow + 1) > tableHeight)
            	    translateY += (tableHeight - (rowHeight * (selectedRow + 1)));
            	
            	g.translate(offsetX, offsetY + translateY);
            	System.out.println("translateY: " + translateY + " tableHeight: " + this.tableHeight);
            	g.setFont(font);
            	// The clip is in translated coordinates, so starting at -translateY keeps the
            	// visible window at offsetY on screen.
            	g.setClip(0, -translateY, tableWidth, tableHeight);

                for (int i = 0; i < slotCount; ++i) 
            	{
            	    int rowY = rowHeight * i;
            	    renderer.setRowColor(g, filled[tableIndex][i]);
                       
                    if (slotRanks[tableIndex][i] != -1) 
                    {
                        String rank = String.valueOf(slotRanks[tableIndex][i]);
                        g.drawString(rank, nameX - cellPadding, rowY + 2, Graphics.RIGHT | Graphics.TOP);
            	    }
                       
            	    String name = names[tableIndex][i];            	    
            	    g.drawString(name, nameX, rowY + 2, Graphics.LEFT | Graphics.TOP);
            	    String scoreStr = String.valueOf(scores[tableIndex][i]);
            	    g.drawString(scoreStr, tableWidth - 2 - cellPadding, rowY + 2, Graphics.RIGHT | Graphics.TOP);
        		}
				
				// Undoes the translation and clip so the soft key label draws in screen
				// coordinates.
				g.translate(-offsetX, -offsetY - translateY);	
				g.setClip(0, 0, screenWidth, screenHeight);
				drawText(g, renderer.getLabel(messageIndex));
                break;
            }
            
            case 3:
            case 5:
            case 8:
            {
                renderer.paintTitle(g);
                drawLines(g);
                g.setClip(contentX, contentY, contentWidth, cellSize);
                boolean toggle = true;
                g.setColor(highlightColor);

                // Paints every other square across the width, shifted by scrollOffset. Example:
                // cellSize 15, scrollOffset 4 puts filled squares at 4, 34, 64 and so on.
                for (int i = 0; i <= screenWidth / cellSize; ++i) 
                {
                    if (toggle)
                        g.fillRect(i * cellSize + scrollOffset, contentY, cellSize, cellSize);

                    toggle = !toggle;
                }
            	
                break;
            }   
            
            case 4:
            case 6:
            case 7:
            {
                renderer.paintTitle(g);
                drawLines(g);
                break;
            }
        }

        // Only this flush makes the off-screen drawing visible.
        flushGraphics();
    }

    private void drawLines(Graphics g) 
    {
        // Centres the text block vertically. Example: 3 lines, font 12, screen 208 gives 104 - 18
        // = 86.
        int y = (screenHeight >> 1) - ((textLines.size() * font.getHeight()) >> 1);
        int i = 0;
    	g.setFont(font);
            
        while (i < textLines.size()) 
        {
            g.drawString((String)textLines.elementAt(i), screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
            y += font.getHeight();
            ++i;
        }
    }

	/**
	 * Passes the text to the renderer's left soft key painter.
	 */
	private void drawText(Graphics g, String text) 
	{
		renderer.paintLeftSoftKey(g, text);
	}

	/**
	 * Keeps the field box directly below its label; call it rather than setting labelY alone.
	 */
	public final void setLabelY(int y) 
	{
		labelY = y;
		fieldY = labelY + font.getHeight();
    }

    public final void setLabel2Y(int y) 
    {
        label2Y = y;
        field2Y = label2Y + font.getHeight();
    }

    /**
     * The loop runs only while blinkThread is this thread. setMode or hideNotify replacing or
     * clearing blinkThread ends it at the next pass.
     */
    public final void run() 
    {
        while (blinkThread == Thread.currentThread()) 
        {
            // Gives other threads, such as key handling, a turn before the next draw.
            Thread.yield();
            renderScreen();
    		switch(mode)
    		{
    			case 3:
    			case 5:
    			case 8:
    			{
                    ++scrollOffset;
    
                    // Resets after two cells, one full period of the alternating squares, so the
                    // strip shifts without a visible jump.
                    if (scrollOffset == cellSize << 1)
                        scrollOffset = 0;
                
                    try 
                    {
                        Thread.sleep(100);
                    } catch (Exception e) {}
                    
                    break;
    			}
    			
                case 0:
                case 1:
                {
                    displayCursor = !displayCursor;                 
                    
                    try 
                    {
                        Thread.sleep(BLINK_TIME);                                               
                    } catch (Exception e) {}                    
                    
                    break;
                }
            }
        }
    }

    /**
     * Mode 3 keeps its thread running while hidden; every other mode stops it by clearing
     * blinkThread.
     */
    protected final void hideNotify() 
    {
    	if (mode == 3)
    	    return;
    				
    	blinkThread = null;
    }

    /**
     * Re-enters the current mode so an animated mode gets a new thread; mode 3 is skipped because
     * its thread was never stopped.
     */
    protected final void showNotify() 
    {
    	if (mode == 3)
    	    return;
     	else
    		setMode(mode);
    }
    
    /**
     * Modes 0, 1, 3, 5 and 8 start a new render thread and return. Every other mode falls through
     * to clear blinkThread, which stops any running thread. Text screens wrap their label to the
     * screen width minus 10 pixels each side.
     */
    private void setMode(int m) 
    {
        mode = m;
		switch(mode)
		{
            case 0:
            case 1:
            {
                // Replacing blinkThread ends any older loop at its next check; renderScreen is
                // synchronized, so both loops never draw at once.
                blinkThread = new Thread(this);
                blinkThread.start();                	
                return;
            }
            
    		case 3:
    		{
                textLines = wrapText(this.renderer.getLabel(6).toCharArray(), font, screenWidth - 2 * 10);
                blinkThread = new Thread(this);
                blinkThread.start();
                return;
    		}
            
    		case 4:
    		{
                textLines = wrapText(this.renderer.getLabel(5).toCharArray(), font, screenWidth - 2 * 10);
                break;
    		}
    		
    		case 5:
    		{
                textLines = wrapText(this.renderer.getLabel(9).toCharArray(), font, screenWidth - 2 * 10);
                blinkThread = new Thread(this);
                blinkThread.start();
                return;
    		}
            
    		case 6:
    		{
                textLines = wrapText(this.renderer.getLabel(7).toCharArray(), font, screenWidth - 2 * 10);
                break;
    		}
    		
    		case 7:
    		{
                textLines = wrapText(this.renderer.getLabel(8).toCharArray(), font, screenWidth - 2 * 10);
                break;
    		}
            
    		case 8:
    		{
                // This message is used as one line without wrapping.
                textLines = new Vector();
                textLines.addElement(this.renderer.getLabel(12));
                blinkThread = new Thread(this);
                blinkThread.start();
                return;
    		}
		}	
    	
    	blinkThread = null;
    }

    /**
     * Splits only at spaces and newlines. At each break it measures the text since start, and the
     * width must be strictly below the limit. A break that fits becomes the candidate, or ends a
     * line if it is a newline. One that does not fit emits text up to the last candidate and
     * restarts after it.
     */
    private static Vector wrapText(char[] text, Font font, int width)
    {
        Vector lines = new Vector();
        int start = 0;
        int lastSpaceIndex = 0;

        for (int i = 0, n = text.length; i < n; ++i)
        {
            if (text[i] == ' ' || text[i] == '\n')
            {
                if (font.charsWidth(text, start, i - start) < width)
                {
                    if (text[i] == '\n')
                    {
                        String substring = new String(text, start, i - start);
                        lines.addElement(substring);
                        start = i + 1;
                        lastSpaceIndex = start;
                    }
                    else
                        lastSpaceIndex = i;
                }
                
                else
                {
                    String substring = new String(text, start, lastSpaceIndex - start);
                    lines.addElement(substring);
                    lastSpaceIndex = lastSpaceIndex + 1;
                    start = lastSpaceIndex;
                    
                    // The newline is looked at again against the new start, so it can still end
                    // the next line.
                    if (text[i] == '\n')
                        --i;
                }
            }
        }

        // Example: "AA BB CC" where "AA BB" fits but the whole does not: the loop leaves start 0
        // and candidate 5, so this adds "AA BB" and then "CC".
        if (start < text.length)
        {
            if (font.charsWidth(text, start, text.length - start) < width)
            {    
                String substring = new String(text, start, text.length - start);
                lines.addElement(substring);
            }
            
            else
            {
                String substring = new String(text, start, lastSpaceIndex - start);
                lines.addElement(substring);
                substring = new String(text, lastSpaceIndex + 1, text.length - lastSpaceIndex - 1);
                lines.addElement(substring);
            }
        }
        
        return lines;
    }

    /**
     * A release inside the bottom-left area sized by GameCanvas2's soft key fields acts as a left
     * soft key press.
     */
    public final void pointerReleased(int x, int y)
    {
        if (x >= 0 && x <= GameCanvas2.softKeyWidth &&
            y >= screenHeight - GameCanvas2.softKeyBarHeight &&
            y <= screenHeight)
                keyPressed(leftSoftKey);
    }

    protected final void keyPressed(int keyCode)
    {
        boolean isDigitKey = true; 
        
        switch (mode)
        {
            case 0:
            case 1:
            {
                // Kept to tell whether this press is the same key as the previous one.
                String previousKeyChars = keyChars;
                
                switch (keyCode) 
                {
                    case KEY_NUM0:
                        keyChars = "0";
                        break;
                    case KEY_NUM1:
                        keyChars = "1";
                        break;
                    case KEY_NUM2:
                        keyChars = "ABC2";
                        break;
                    case KEY_NUM3:
                        keyChars = "DEF3";
                        break;
                    case KEY_NUM4:
                        keyChars = "GHI4";
                        break;
                    case KEY_NUM5:
                        keyChars = "JKL5";
                        break;
                    case KEY_NUM6:
                        keyChars = "MNO6";
                        break;
                    case KEY_NUM7:
                        keyChars = "PQRS7";
                        break;
                    case KEY_NUM8:
                        keyChars = "TUV8";
                        break;
                    case KEY_NUM9:
                        keyChars = "WXYZ9";
                        break;
                    default:
                        isDigitKey = false;
                        // Non-digit keys clear the timer so they are always handled on the first
                        // branch below, and the key so that the next digit starts a new character.
                        lastKeyTime = 0L;
                        keyChars = "";
                        break;
                }
                
                // A different key starts a new character even within 500 ms.
                if (!previousKeyChars.equals(keyChars)) 
                    lastKeyTime = 0;
                
                // multi-tap: a new key press after the timeout starts a new character
                if (lastKeyTime + 500L < System.currentTimeMillis()) 
                {
                    // appendOrReplaceChar with append set restarts at the key's first letter.
                    if (isDigitKey) 
                        appendOrReplaceChar(inputIndex, true);
                    else 
                    {
                        // 9999 matches no game action. Soft keys are kept away from getGameAction,
                        // so the branches below see them only through keyCode.
                        int gameAction = 9999;
                      
                        if (keyCode != leftSoftKey && keyCode != rightSoftKey)
                            gameAction = getGameAction(keyCode);
                      
                        // Empty field plus right soft key leaves name entry for the table without
                        // saving.
                        if (cursorPos == 0 && keyCode == rightSoftKey)
                        {
                            setMode(2);
                            renderScreen();
                        }
                      
                        else if (gameAction == LEFT || keyCode == rightSoftKey)
                        {
                            // cursorPos equals the buffer length, so after the decrement this
                            // deletes the last character.
                            switch (inputIndex) 
                            {
                                case 0: 
                                    if (cursorPos > 0) 
                                    {
                                        --cursorPos;
                                        firstInput.deleteCharAt(cursorPos);
                                    }
                                    
                                    break;
                              
                                case 1: 
                                    if (cursorPos > 0) 
                                    {
                                        --cursorPos;
                                        secondInput.deleteCharAt(cursorPos);
                                    }
                                    
                                    break;
                            }
                        }
                      
                        else if (gameAction == DOWN) 
                        {
                            // Rebuilding the buffers from their own text just moves focus and puts
                            // the cursor at the end of the second field.
                            if (mode == 1 && inputIndex == 0) 
                            {
                                setInputs(firstInput.toString(), secondInput.toString(), 1);
                            }
                        }
                      
                        else if (gameAction == UP) 
                        {
                            if (mode == 1 && inputIndex == 1) 
                                setInputs(firstInput.toString(), secondInput.toString(), 0);
                        }
                      
                        else if (keyCode == leftSoftKey) 
                        {
                            // In mode 1 only playerName is refreshed from the stored row and the
                            // mode stays the same.
                            if (mode == 1) 
                                playerName = names[tableIndex][selectedRow];
                            else 
                            {
                                // While mode is -1, renderScreen draws nothing and only flushes,
                                // until setMode(2) below.
                                mode = -1;
                                names[tableIndex][selectedRow] = firstInput.toString();
                                playerName = names[tableIndex][selectedRow];
                                saveScores();
                                setMode(2);
                                renderScreen();
                            }
                        }
                    }
                }
                else 
                {
                    // The same key again within 500 ms cycles through its letters and wraps.
                    // Example: key 7 gives P, Q, R, S, 7, then P.
                    ++charIndex;

                    if (charIndex == keyChars.length())
                        charIndex = 0;
                    
                    appendOrReplaceChar(inputIndex, false);
                }
                
                renderScreen();
                // Updated after every key in modes 0 and 1, including non-digit keys.
                lastKeyTime = System.currentTimeMillis();
                return;
            }
            
            case 2:
            {
                // Soft keys are matched by raw code and kept away from getGameAction.
                int gameAction = 9999;
                
                if (keyCode != leftSoftKey && keyCode != rightSoftKey)
                  gameAction = getGameAction(keyCode);
                
                if (keyCode == leftSoftKey)
                    renderer.showMainMenu();
                
                else if (gameAction == DOWN) 
                {
                    // Bounded to slots 0 to 4; renderScreen scrolls the table to keep the row
                    // visible.
                    if (selectedRow < slotCount - 1) 
                    {
                        selectedRow++;
                        renderScreen();
                    }
                }
              
                else if (gameAction == UP)
                {
                    if (selectedRow > 0) 
                    {
                        selectedRow--;
                        renderScreen();
                    }
                }
              
                else if (gameAction == LEFT)
                {
                    if (tableIndex > 0) 
                    {
                        tableIndex--;
                        renderScreen();
                    }
                }
              
                else if (gameAction == RIGHT && tableIndex < tableCount - 1)
                {
                    tableIndex++;
                    renderScreen();
                }

                break;
            }
            
            case 4:
            {
                // Any key leaves mode 4 for two-field entry on the selected row, focused on the
                // second field.
                setMode(1);
                setInputs(names[tableIndex][selectedRow], descriptions[tableIndex][selectedRow], 1);
                renderScreen();
                break;
            }
            
            // Any key returns from modes 6 and 7 to the table.
            case 6: 
                setMode(2);
                renderScreen();
                break;
              
            case 7: 
                setMode(2);
                renderScreen();
            break;
        }
    }

    /**
     * Both buffers are built fresh, charIndex restarts, and cursorPos becomes the focused buffer's
     * length.
     */
    private void setInputs(String first, String second, int input) 
    {
        firstInput = new StringBuffer(first);
        secondInput = new StringBuffer(second);
            
        inputIndex = input;
        charIndex = 0;
          
        if (inputIndex == 0)
            cursorPos = firstInput.length();
        
        else 
            cursorPos = secondInput.length();
    }

    /**
     * Appending stops at 8 characters. Past that, a new digit press overwrites the last character
     * with the key's first letter instead. cursorPos is the length of the focused field, so the
     * write goes to cursorPos - 1.
     */
    private void appendOrReplaceChar(int input, boolean append)
    {
        // A new character always starts at the key's first letter.
        if (append)
            charIndex = 0;

        if (append && cursorPos < 8) 
        {
            ++cursorPos;
        } 
        
        else 
          append = false;

        switch (input) {
            case 0: 
                if (append) {
                  firstInput.append(keyChars.charAt(charIndex));
                }
                else {
                  firstInput.setCharAt(cursorPos - 1, keyChars.charAt(charIndex));
                }
                
                break;
              
            case 1:
                if (append) {
                  secondInput.append(keyChars.charAt(charIndex));
                }
                else {
                  secondInput.setCharAt(cursorPos - 1, keyChars.charAt(charIndex));
                }
                
                break;
        }
    }
    
    /**
     * Returns the first slot with a strictly lower score, so ties go below existing entries.
     * Example: scores 50, 40, 40, 0, 0 with score 40 gives 3; no lower score gives -1.
     */
    private int findInsertIndex(int score) 
    {
        for (int i = 0; i < slotCount; ++i) 
        {
            if (score > scores[tableIndex][i]) 
                return i;
        }

        return -1;
    }
    
    private void loadScores() 
    {
        RecordStore recStore = null;
        
        try 
        {
            // Opens without creating, so a missing store throws and goes straight to the fallback
            // save.
            recStore = RecordStore.openRecordStore("HS" + tableIndex, false);
            RecordEnumeration enumeration;
            enumeration = recStore.enumerateRecords(null, null, false);
            // Only the first record the enumeration returns is read, and its id is kept for later
            // saves.
            recordIds[tableIndex] = enumeration.nextRecordId();
            byte[] data;
            data = recStore.getRecord(recordIds[tableIndex]);
            
            DataInputStream stream;
            stream = new DataInputStream(new ByteArrayInputStream(data));
            
            // Per slot: id, rank, name, description, score, filled flag and placeholder flag, then
            // playerName once. This order must match saveScores.
            for (int i = 0; i < slotCount; ++i) 
            {
                slotIds[tableIndex][i] = stream.readInt();
                slotRanks[tableIndex][i] = stream.readInt();
                names[tableIndex][i] = stream.readUTF();
                descriptions[tableIndex][i] = stream.readUTF();
                scores[tableIndex][i] = stream.readInt();
                filled[tableIndex][i] = stream.readBoolean();
                isPlaceholder[tableIndex][i] = stream.readBoolean();
            }     
            
            playerName = stream.readUTF();
            recStore.closeRecordStore();
        } 
        
        catch (Exception e) 
        {
            // Any failure writes the current arrays. Because recordIds is set before reading, an
            // unreadable record is overwritten instead of a second one being added.
            saveScores();
        } 
        
        finally
        {
            // Exceptions from this close are swallowed, including a store already closed above and
            // a null store when opening failed.
            try
            {
                recStore.closeRecordStore();
            }
            
            catch(Throwable t0)
            {
                
            }
        }
    }


    private void saveScores()
    {
        RecordStore recStore = null;
        
        try 
        {
            // Creates the store when it does not exist yet.
            recStore = RecordStore.openRecordStore("HS" + tableIndex, true);    
            ByteArrayOutputStream outputStream;
            outputStream = new ByteArrayOutputStream();
            DataOutputStream stream;
            stream = new DataOutputStream(outputStream);
            
            for (int i = 0; i < slotCount; ++i) 
            {
                stream.writeInt(slotIds[tableIndex][i]);
                stream.writeInt(slotRanks[tableIndex][i]);
                stream.writeUTF(names[tableIndex][i]);
                stream.writeUTF(descriptions[tableIndex][i]);
                stream.writeInt(scores[tableIndex][i]);
                stream.writeBoolean(filled[tableIndex][i]);
                stream.writeBoolean(isPlaceholder[tableIndex][i]);
            }
            
            stream.writeUTF(playerName);
            
            // The first save adds a record and keeps its id; later saves overwrite that record.
            if (recordIds[tableIndex] == -1)
                recordIds[tableIndex] = recStore.addRecord(outputStream.toByteArray(), 0, outputStream.toByteArray().length);
            
            else 
                recStore.setRecord(recordIds[tableIndex], outputStream.toByteArray(), 0, outputStream.toByteArray().length);
            
            recStore.closeRecordStore();
        } 
        
        catch (Exception e) {}
        
        finally
        {
            try
            {
                recStore.closeRecordStore();
            }
            
            catch(Throwable t0)
            {
                
            }
        }
    }

}
