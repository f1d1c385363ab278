/*
 * Provides an abstract MIDP canvas that renders subclass frames into a fixed 240x400 off-screen
 * image and paints it at double size. It also collects key and pointer input as bitmasks, plays
 * sounds, and reads data packed into resource files. Each call to update turns the input gathered
 * since the previous call into menu navigation (mode 1) or text scrolling (mode 2); it reports at
 * most one result through onAction and touch-button choices through onChoice. flushFrame draws
 * through drawFrame and repaints synchronously. Menus and text pages measure with the font field,
 * so it must be set before setMenuItems, setText or wrapText run. Resource reads share the
 * resourceStream field: openResource sets it, the readers consume length-prefixed blocks from it,
 * and closeResource clears it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses supply drawing through drawFrame and receive update results through onAction(id,
 * argument) and touch-button choices through onChoice(buttonIndex).
 */
public abstract class BaseCanvas extends Canvas implements Updatable, CommandListener, PlayerListener
{
	/**
	 * Set by sizeChanged when the width exceeds the height by more than 12 pixels; while true,
	 * paint shows only a notice instead of the game image.
	 */
	private boolean landscape = false;

	/**
	 * Allocated lazily by paint: pixelsSmall holds one buffer of bufferWidth*bufferHeight pixels,
	 * and pixelsScaled holds four times as many because each source pixel becomes a 2x2 block.
	 */
	private int[] pixelsSmall, pixelsScaled;

	/**
	 * Maps touch button numbers 0 to 5 to an index into sides, so buttons 0, 1 and 4 resolve to
	 * side 0 (left) and buttons 2, 3 and 5 resolve to side 1 (right).
	 */
	private static int[] buttonSideIndex = {4, 4, 2, 2, 1, 6};
	/**
	 * Each row is a key-mask sequence; this single row is KEY_1, KEY_9, KEY_7, KEY_9, and pressing
	 * those keys in order fires ACTION_COMBO with the row index as argument.
	 */
	private static int[][] comboSequences = {{2, 512, 128, 512}};

	private Display display;

	public int bufferWidth, bufferHeight; // Dimensiones del buffer de dibujo. Se pinta escalado x2.
	public long frameTime;

	private Image backBuffer;
	private Graphics backGraphics;

	public Font font;

	/**
	 * mode 1 is set by setMenuItems, mode 2 by setText, and 0 by resetMode; update only navigates
	 * menus in mode 1 and scrolls text in mode 2, and menuId is the argument of
	 * ACTION_SELECT_MENU.
	 */
	public int mode, menuId;
	public String[] menuItems;
	/**
	 * selectedIndex wraps from the first item to the last and back when up or down is pressed.
	 */
	public int menuX, menuY, menuHeight, selectedIndex;
	private int maxItemWidth;
	private int[] itemWidths;

	/**
	 * pageId is the argument of ACTION_SELECT_PAGE; textViewHeight is the visible panel height and
	 * textHeight the full wrapped height, both in buffer pixels.
	 */
	public int pageId, textViewHeight, textHeight;
	private int textWidth;
	private String textBody;
	private int[] textLines;
	/**
	 * scrollOffset is how far the text has moved up; repeatDelay counts updates before held keys
	 * start repeating; scrollVelocity is the distance still to glide, reduced by SCROLL_SPEED each
	 * update.
	 */
	private int scrollOffset, repeatDelay, scrollVelocity;
	private static final int SCROLL_SPEED = 6;
	private static final int SCROLL_DELAY = 3;
	
	/**
	 * Holds, for each row of comboSequences, how many keys of that sequence have been matched so
	 * far, so it needs one entry per row.
	 */
	private int[] comboProgress = new int[1];

	/**
	 * heldKeys stays set until release; pressedKeys keeps presses until pollPressedKey takes them;
	 * newKeys keeps presses until update processes them, so a press and release between two
	 * updates is still seen.
	 */
	public int heldKeys;
	private int pressedKeys, newKeys;

	/**
	 * pointerEvents is consumed by wasPressed and pendingPointerEvents by update, so each reader
	 * sees events independently; pressFrames counts updates while the pointer is down.
	 */
	public int pointerX, pointerY;
	private int dragDeltaX, dragDeltaY;
	public boolean pointerDown;
	private int pressFrames, pointerEvents, pendingPointerEvents;
	public static final int
	POINTER_PRESS = 1,
	POINTER_MOVE = 2,
	POINTER_RELEASE = 4,
	POINTER_CLICK = 8;

	/**
	 * Each key is one bit, and mapKeyToMask may set a digit bit and a direction bit together for
	 * one physical key.
	 */
	public static final int
	KEY_0 = 1,
	KEY_1 = 2,
	KEY_2 = 4,
	KEY_3 = 8,
	KEY_4 = 16,
	KEY_5 = 32,
	KEY_6 = 64,
	KEY_7 = 128,
	KEY_8 = 256,
	KEY_9 = 512,
	KEY_UP = 1024,
	KEY_DOWN = 2048,
	KEY_LEFT = 4096,
	KEY_RIGHT = 8192,
	KEY_FIRE = 16384,
	KEY_SOFT_1 = 32768,
	KEY_SOFT_2 = 65536;

	// Lado de cada botón táctil (0 izquierda, 1 derecha), indexado a través de buttonSideIndex.
	private static final int[] sides = {-1, 0, 1, 1, 0, 1, 1, 1, 0};
	/**
	 * Indexed by side from sides, so left touch buttons answer KEY_SOFT_1 and right ones answer
	 * KEY_SOFT_2.
	 */
	private static final int[] softKeyMasks = {KEY_SOFT_1, KEY_SOFT_2};

	/**
	 * Ids passed to onAction; in menu mode update also sends 0 and 1 for previous and next item,
	 * and 2 and 3 for left and right.
	 */
	public static final int
	ACTION_SCROLL_UP = 6,
	ACTION_SCROLL_DOWN = 7,
	ACTION_SELECT_ITEM = 4, // Respuesta al elegir un elemento del menú (botones táctiles 0, 1 o 4, o tocando el elemento).
	ACTION_SELECT_PAGE = 8,
	ACTION_SELECT_MENU = 5, // Respuesta a los botones táctiles 2 o 3 cuando se está mostrando un menú.
	ACTION_COMBO = 9;

	/**
	 * Touch button index whose action the next update will resolve into onChoice, or -1 when none
	 * is waiting.
	 */
	private int pendingAction = -1;
	/**
	 * Button under the pointer when it was pressed; a release counts as a tap only if it lands on
	 * this same button.
	 */
	public int touchedIndex = -1;
	/**
	 * Bit n is set while touch button n is active; changed through updateTouchButtons, pressButton
	 * and releaseButton.
	 */
	private int touchButtons;

	private static final String[] mimeTypes = {"audio/midi", "audio/amr", "audio/x-wav"};
	/**
	 * playerCount is set by loadSounds and drops to 0 when any player fails to load, which makes
	 * playSound ignore every index.
	 */
	private int playerCount;
	private int[] playerTypes; // Índice en mimeTypes de cada sonido.
	private byte[][] soundData;

	private Player[] players; // Reproductor de cada sonido de la lista
	private Player currentPlayer;
	private int currentSound = -1;
	/**
	 * loopingSound is the index of the sound playing with an endless loop, so playSound does not
	 * restart it; it returns to -1 when playback stops.
	 */
	private int loopCount, loopingSound = -1;

	public int volume = 33; // De 0 a 100. Si 0: silencio total, incluso de efectos sonoros.
	public boolean vibrationEnabled = true;

	/**
	 * Set to 1 after a sound starts and decremented by update, so at most one sound starts between
	 * two updates.
	 */
	private int soundCooldown;

	public DataInputStream resourceStream; // Última stream de lectura abierta

	/**
	 * Created on first use by randomInt, seeded with the current time.
	 */
	private static Random random;

	public BaseCanvas (MIDlet midlet)
	{
		display = Display.getDisplay(midlet);

		// setBufferSize must run before the image is created because the image size comes from
		// bufferWidth and bufferHeight.
		setFullScreenMode(true);
		setBufferSize();
		backBuffer = Image.createImage(bufferWidth, bufferHeight);
		backGraphics = backBuffer.getGraphics();
	}

	public final void setBufferSize ()
	{
		// The size is fixed, so the canvas shows a 480x800 image after doubling regardless of the
		// screen size.
		bufferHeight = 400;
		bufferWidth = 240;
	}

	public void paint (Graphics graphics)
	{
		// Only the first row of texts is drawn, one line every 20 pixels starting at y = 10.
		if (landscape)
		{
			final String[][] texts = {
				{"Landscape mode", "not supported!", "Return to normal", "mode to continue."}, // INGLES
				{"Modo paisaje no soportado! Volver a modo normal para continuar."}, // ESPAÑOL
				{"Querformatsmodus", "wird nicht", "unterstützt! Um", "fortzufahren, gehe", "zurück in den", "normalen Modus."}, // ALEMAN
				{"Le mode Paysage", "n'est pas pris en", "charge. Pour continuer,", "revenir en mode normal."}, // FRANCES
				{"Formato orizzontale", "non supportato! Torna", "al modo normale", "per continuare."}, // ITALIANO
				{"Landscape mode", "not supported!", "Return to normal", "mode to continue."},
			};

			graphics.setClip(0, 0, getWidth(), getHeight());
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			graphics.setColor(0x000000);
			for (int i = 0, y = 10; i < texts[0].length; i++, y += 20)
				graphics.drawString(texts[0][i], getWidth() >> 1, y, Graphics.TOP | Graphics.HCENTER);
			return;
		}

		// The buffer size never changes after construction, so both arrays are allocated once and
		// reused every paint.
		if (pixelsSmall == null)
			pixelsSmall = new int[bufferWidth * bufferHeight];

		if (pixelsScaled == null)
			pixelsScaled = new int[(bufferWidth * bufferHeight) << 2];

		backBuffer.getRGB(pixelsSmall, 0, bufferWidth, 0, 0, bufferWidth, bufferHeight);

		// y steps by two over scaled rows; each even row takes source row y>>1 and repeats each
		// source pixel twice (x>>1), then the finished row is copied into row y+1. Example with
		// bufferWidth 240: scaled pixel (5, 6) reads source pixel (2, 3), and scaled rows are 480
		// pixels apart.
		for (int y = 0; y < bufferHeight << 1; y++, y++)
		{
			for (int x = 0; x < bufferWidth << 1; x++)
				pixelsScaled[x + ((y * bufferWidth) << 1)] = pixelsSmall[(x >> 1) + ((y >> 1) * bufferWidth)];

			System.arraycopy(pixelsScaled, (y * bufferWidth) << 1, pixelsScaled, ((y + 1) * bufferWidth) << 1,
			                 bufferWidth << 1);
		}

		graphics.drawRGB(pixelsScaled, 0, bufferWidth << 1,
		                 0, 0, bufferWidth << 1, bufferHeight << 1, false);

		graphics.setClip(0, 0, getWidth(), getHeight());
		graphics.setColor(0x000000);
		// Only the strip below the doubled image is cleared to black; nothing else outside it is
		// painted.
		graphics.fillRect(0, bufferHeight << 1, getWidth(), getHeight() - (bufferHeight << 1));
	}

	public final void flushFrame ()
	{
		// The clip is reset on every frame because drawTextPanel narrows the clip of this same
		// persistent Graphics object.
		backGraphics.setClip(0, 0, bufferWidth, bufferHeight);
		drawFrame(backGraphics);
		Thread.yield();
		// serviceRepaints blocks until the pending paint has run, so the frame is on screen before
		// flushFrame returns.
		repaint();
		serviceRepaints();
	}

	public abstract void drawFrame (Graphics graphics);

	public void hideNotify ()
	{
		// All key and pointer state is dropped before onPause, so nothing held when the canvas was
		// hidden is acted on later.
		resetInput();
		clearPointer();
		onPause();
	}

	protected void sizeChanged (int width, int height)
	{
		landscape = width > height + 12;
	}

	public void showNotify ()
	{
		resetInput();
		clearPointer();
		onResume();
	}

	public abstract void onPause ();

	public abstract void onResume ();

	public final void resetMode ()
	{
		mode = 0;
	}
	
	public final void drawText (Graphics graphics, String text, int[] linesInfo, int x, int y, int width)
	{
		// The width argument is not used; lines are centred on x and, with clipping off, lines
		// only partly inside the clip are skipped rather than cut.
		drawTextLines(graphics, text, linesInfo, 0, x, y, Graphics.HCENTER, false);
	}

	/**
	 * Reads the table built by wrapText: entries 0 and 1 hold widest line and total height, then
	 * groups of four (width, top, offset, length) end at a width of -1. Returns the table index of
	 * the first line lying below the clip, or -1 when every line fit.
	 */
	private int drawTextLines (Graphics graphics, String text, int[] linesInfo, int startLine, int x, int y,
                             int anchor, boolean clip)
	{
		int dirtyIndex = -1;
		int clipTop = graphics.getClipY();
		int clipBottom = clipTop + graphics.getClipHeight();

		int index = 0;
		while (index < linesInfo.length)
		{
			// Jumps past the two header entries to the first line group.
			if (index <= 0)
				index = 2;

			int lineWidth = linesInfo[index++];
			int lineY = y + linesInfo[index++];
			if (lineWidth < 0)
				break; // End of table

			int lineOffset = linesInfo[index++];
			int lineLength = linesInfo[index++];

			int lineBottom = lineY + font.height;
			// Lines wholly above the clip are skipped; with clip off, a line cut by the top edge
			// is skipped too.
			if (lineBottom < clipTop || (!clip && lineY < clipTop))
				continue;

			if (lineY >= clipBottom || (!clip && lineBottom >= clipBottom))
			{
				// Four entries were already read for this line, so index - 4 points back at the
				// start of its group.
				dirtyIndex = index - 4;
				break;
			}

			int lineX = x;
			// TOP leaves x as the left edge, HCENTER centres the line on x, and RIGHT ends it at
			// x.
			switch (anchor)
			{
			case Graphics.TOP:
				break;
			case Graphics.HCENTER:
				lineX -= lineWidth >> 1;
				break;
			case Graphics.RIGHT:
				lineX -= lineWidth;
				break;
			}

			font.drawSubstring(graphics, text, lineOffset, lineLength, lineX, lineY, Graphics.TOP | Graphics.LEFT);
		}

		return dirtyIndex;
	}

	/**
	 * Fills linesInfo in place and returns it, so the caller must size it for 2 header entries, 4
	 * per line and the -1 terminator. A '<' starts a tag that ends at '>' and always ends the
	 * current line; "brk" adds one more lineHeight, leaving a blank line. Example with char width
	 * 3, charSpacing 1, spaceWidth 2 and maxWidth 10: "ab cd" overflows at 'c' (width 14), so line
	 * one stores width 7, offset 0, length 2 ("ab"). The leading space of the next line is
	 * skipped, and line two stores width 7, offset 3, length 2 ("cd").
	 */
	public final int[] wrapText (String text, int maxWidth, int[] linesInfo)
	{
		char[] textArray = text.toCharArray();
		int info = 2;

		boolean finished = false;
		boolean flush = false;
		boolean newLine = false;

		char c;

		// pos = posición del carácter actual
		// lineStart = inicio de la línea actual
		// breakAt = último carácter antes del punto de corte
		// breakNext = inicio de la línea siguiente
		// breakX = ancho de la línea hasta el punto de corte
		int breakX = 0, breakAt = 0, breakNext = 0, lineWidth = 0, lineStart = 0, lastChar = 0, pos = 0;
		int maxWidthUsed = 0, lineTop = 0, textHeight = 0;
		
		// The loop runs as a small state machine: a flush stores the line, the next pass rewinds
		// pos to lineStart, and finished returns only after the final flush.
		for (;;)
		{
			// FINALIZAR LINEA
			if (flush) // Guarda los datos de la línea actual y empieza una nueva
			{
				flush = false;
				if (breakAt <= lineStart) // Sin separador en la línea: se corta en el carácter actual
				{
					breakAt = pos - 1;
					breakNext = pos;
				}
				// Line width stops at the break point, not at the character that overflowed,
				// because breakX was saved when the last separator was seen.
				linesInfo[info++] = breakX;
				linesInfo[info++] = lineTop;
				linesInfo[info++] = lineStart;
				linesInfo[info++] = breakAt + 1 - lineStart;
				lineStart = breakNext;

				if (breakX > maxWidthUsed)
					maxWidthUsed = breakX;

				// Total height is the top of the last stored line plus one glyph height, not a
				// full lineHeight.
				textHeight = lineTop + font.height;

				lineTop += font.lineHeight;
				newLine = true;
				continue;
			}

			if (newLine) // Vuelve al inicio de la nueva línea
			{
				newLine = false;
				pos = lineStart;
				lineWidth = 0;
				breakX = 0;
			}

			if (finished)
			{
				breakX = maxWidthUsed;
				linesInfo[0] = breakX;
				linesInfo[1] = textHeight; // Altura total del párrafo

				linesInfo[info] = -1; // Indicador de fin de la info.
				return linesInfo;
			}

			c = textArray[pos];

			if (lineStart != pos) // Si se agregó aunque sea un caracter
				lineWidth += font.charSpacing;

			if (c == '<') // Si el caracter es un tag.
			{
				// Text before a tag is stored as its own line first, and breakNext = pos makes the
				// tag be read again at the start of the new line.
				if (lineStart < pos)
				{
					flush = true;
					breakNext = pos;
					breakAt = lastChar;
					breakX = lineWidth;
					continue;
				}

				String tag = new String(textArray, pos + 1, 3);

				if (tag.equals("brk"))
					lineTop += font.lineHeight; // cambio de linea

				// Skips to the closing '>'; the following pos++ then lands on lineStart, the first
				// character after the tag.
				while (textArray[pos] != '>')
					pos++;
				lineStart = pos + 1;

			} else if (c == 0x20) // Si caracter es espacio
			{
				if (breakAt != lastChar) // Si se debe guardar posicion de separador en este char.
				{
					breakAt = lastChar;
					breakX = lineWidth - font.charSpacing;
				}

				if (lineStart == pos) // Espacio al inicio de la línea: se omite.
					breakAt = ++lineStart;
				else
					lineWidth += font.spaceWidth;
			} else
			{
				lastChar = pos;

				int charWidth = font.charWidth(c);

				lineWidth += charWidth;

				// CORTE DE LINEA
				if (lineWidth > maxWidth) // Si hay que cortar linea al no haber mas espacio
				{
					// breakNext = breakAt + 1 resumes the next line just after the last separator,
					// and pos is not advanced so the overflowing character is measured again on
					// the new line.
					flush = true;

					breakNext = breakAt + 1;

					if (breakAt <= lineStart)
						breakX = lineWidth - charWidth;

					continue; // Para no avanzar pos
				}
			}

			// AVANCE AL PRÓXIMO CARACTER

			pos++;

			if (pos >= textArray.length) // Si fué el último caracter
			{
				flush = true;
				finished = true;

				// lastChar is the last non-space character, so trailing spaces are left out of the
				// final line.
				breakAt = lastChar;
				breakX = lineWidth;
			}
		}
	}

	public final void setMenuItems (int id, String[] items)
	{
		// Item widths are cached for drawing, and menuHeight counts a 12-pixel gap between items:
		// 3 items with font.height 10 give 30 + 24 = 54.
		menuId = id;
		menuItems = items;
		int i = items.length;
		itemWidths = new int[i];
		maxItemWidth = 0;
		while (--i >= 0)
		{
			int width = font.stringWidth(items[i]);
			if (width > maxItemWidth)
				maxItemWidth = width;
			itemWidths[i] = width;
		}
		menuHeight = items.length * font.height + ((items.length - 1) * 12);
		selectedIndex = 0;
		mode = 1;
	}

	public final void selectItem (String item)
	{
		// Items are compared by reference, so the same String object must be passed; when none
		// matches, the loop stops at 0 and the first item is selected.
		selectedIndex = menuItems.length;
		while (--selectedIndex > 0 && item != menuItems[selectedIndex]);
	}

	public final void setMenuPosition (int x, int y)
	{
		menuX = x;
		// y is the menu's vertical centre, so setMenuItems must run first to set menuHeight; menuX
		// is the centre used by the menu hit test in update.
		menuY = y - (menuHeight >> 1);
	}

	public final void setText (int pageId, String text, int[] linesInfo, int textWidth, int scroll)
	{
		this.pageId = pageId;
		textBody = text;
		textLines = wrapText (text, textWidth, linesInfo);
		this.textWidth = textWidth;
		// The view shows at most nine lines: with lineHeight 12 and height 10 it is 8*12 + 10 =
		// 106 pixels, and shorter text uses its own height.
		textViewHeight = (8 * font.lineHeight) + font.height;
		if (linesInfo[1] < textViewHeight)
			textViewHeight = linesInfo[1];
		scrollOffset = 0;
		textHeight = linesInfo[1];
		scrollVelocity = 0;
		mode = 2;
	}

	// El texto se dibuja siempre a partir de x = 42.
	public final void drawTextPanel (Graphics graphics, int x, int y, int anchor)
	{
		// The drawn position adds scrollVelocity back, so after a held-key step scrollOffset
		// already holds the target while the text glides there SCROLL_SPEED pixels per update. The
		// x and anchor arguments are not used.
		graphics.setClip(42, y, textWidth, textViewHeight);
		int centerX = 42 + (textWidth >> 1);
		drawTextLines (graphics, textBody, textLines, 0, centerX, y + scrollVelocity - scrollOffset,
		               Graphics.HCENTER, true);
	}

	public final int getScrollFlags ()
	{
		// Bit 1 means content lies above the view and bit 2 means content lies below it.
		int flags = 0;

		if (scrollOffset > 0)
			flags = 1;

		if (scrollOffset + textViewHeight < textHeight)
			flags |= 2;

		return flags;
	}

	// Para Display/Texto/Menús y para cualquier cosa que use el sistema de Menús/Botones táctiles/Teclas
	public final void update ()
	{
		// Runs the steps in a fixed order: timers, new key presses, the pending touch action,
		// held-key scrolling, pointer taps and glide decay. Later steps overwrite keyId, so only
		// the last action chosen reaches the single onAction call at the end.
		if (soundCooldown > 0)
			soundCooldown--;

		if (repeatDelay >= 0)
			repeatDelay--;

		if (pointerDown)
			pressFrames++;

		int keyId = -1;
		int argument = 0;

		// Walks bits 0 to 30 from lowest to highest; the loop ends when the shift reaches the sign
		// bit.
		for (int i = 1; i > 0; i <<= 1)
		{
			if ((newKeys & i) != 0)
			{
				// HAS PULSADO ARRIBA
				if ((i & KEY_UP) > 0)
				{
					if (mode == 1) // MENÚ
					{
						keyId = 0; // elemento anterior
						if (--selectedIndex < 0)
							selectedIndex = menuItems.length - 1;
					} else if (mode == 2) // TEXTO
					{
						// A press scrolls up only when no glide is under way; scrolling down still
						// reports ACTION_SCROLL_DOWN while gliding but only moves when
						// scrollVelocity is 0.
						if ((getScrollFlags() & 1) > 0 && scrollVelocity == 0) // SI HAY DESPLAZAMIENTO ARRIBA
						{
							keyId = ACTION_SCROLL_UP;
							scrollOffset -= font.lineHeight;
							repeatDelay = SCROLL_DELAY;
						}
					}
				}

				// HAS PULSADO ABAJO
				if ((i & KEY_DOWN) > 0)
				{
					if (mode == 1) // MENÚ
					{
						keyId = 1; // elemento siguiente
						if (++selectedIndex >= menuItems.length)
							selectedIndex = 0;
					} else if (mode == 2) // TEXTO
					{
						if ((getScrollFlags() & 2) > 0) // SI HAY DESPLAZAMIENTO ABAJO
						{
							keyId = ACTION_SCROLL_DOWN;
							if (scrollVelocity == 0)
							{
								scrollOffset += font.lineHeight;
								repeatDelay = SCROLL_DELAY;
							}
						}
					}
				}

				// HAS PULSADO IZQUIERDA
				if ((i & KEY_LEFT) > 0)
				{
					if (mode == 1)
						keyId = 2;
				}

				// HAS PULSADO DERECHA
				if ((i & KEY_RIGHT) > 0)
				{
					if (mode == 1) // MENÚ
						keyId = 3;
				}

				// HAS PULSADO KEY_FIRE
				if ((i & KEY_FIRE) > 0)
				{
					// Fire picks the highest active button among 0, 1 and 4 (mask 0x13): with
					// touchButtons 0x13 the loop shifts five times, giving pendingAction 4.
					int phys = touchButtons & 0x13;
					if (phys > 0)
					{
						pendingAction = -1;
						while (phys > 0)
						{
							pendingAction++;
							phys >>= 1;
						}
					}
				}

				// HAS PULSADO SOFT KEYS
				for (int b = 1, t = 0; b >= 0; b <<= 1, t++)
				{
					// Buttons are tried from the lowest number up, and the first active one on the
					// side of this soft key becomes the pending action.
					if ((touchButtons & b) <= 0)
						continue;

					// Touch button t maps through buttonSideIndex to a side in sides, then to a
					// soft key. Buttons 0, 1 and 4 answer KEY_SOFT_1, and buttons 2, 3 and 5
					// answer KEY_SOFT_2. Only buttons 0 to 5 may be pressed, because
					// buttonSideIndex has six entries.
					if ((i & softKeyMasks[sides[buttonSideIndex[t]]]) > 0)
					{
						pendingAction = t;
						break;
					}
				}

				// HAS PULSADO UNA COMBINACIÓN DE BOTONES
				for (int index = 1; newKeys != 0 && --index >= 0; )
				{
					// A key matching the next mask advances progress; a completed sequence sets
					// ACTION_COMBO and also resets progress to 0. Any other key bit resets
					// progress, so 1, 1, 9, 7, 9 does not complete.
					int[] sequence = comboSequences[index];
					int progress = comboProgress[index];
					if ((i & sequence[progress]) > 0)
					{
						progress++;
						if (progress == sequence.length)
						{
							keyId = ACTION_COMBO;
							argument = index;
						} else
						{
							comboProgress[index]++;
							continue;
						}
					}
					comboProgress[index] = 0;
				}

				// Clearing the bit marks this press as handled so later updates do not repeat it.
				newKeys &= ~i;
			}
		}

		if (pendingAction >= 0)
		{
			// Buttons 0, 1 and 4 choose the selected menu item; buttons 2 and 3 answer for the
			// whole menu or text page. Button 5 only reaches onChoice.
			int phys = 1 << pendingAction;

			if (mode == 1) {
				if ((phys & 0x13) > 0)
				{
					keyId = ACTION_SELECT_ITEM;
					argument = selectedIndex;
				}
				else if ((phys & 0xc) > 0)
				{
					keyId = ACTION_SELECT_MENU;
					argument = menuId;
				}
			}
			else if (mode == 2) {
				if ((phys & 0xc) > 0)
				{
					keyId = ACTION_SELECT_PAGE;
					argument = pageId;
				}
			}

			// Clearing newKeys means no other new key press in this update can fire a second
			// action after a touch button.
			newKeys = 0; // Se descartan las demás teclas nuevas.

			onChoice(pendingAction);
			pendingAction = -1;
		}

		// HAY BOTONES MANTENIDOS
		for (int i = 1; i > 0; i <<= 1)
		{
			// Held keys repeat only in text mode and after repeatDelay has run out; each step adds
			// a full line, while scrollVelocity stays within SCROLL_SPEED of zero.
			if ((heldKeys & i) != 0)
			{
				if (mode == 2)
				{

					if ((i & KEY_UP) > 0 && repeatDelay <= 0)
					{
						if ((getScrollFlags() & 1) > 0 // SI HAY DESPLAZAMIENTO
						        && scrollVelocity >= -SCROLL_SPEED) // SI SE PUEDE AVANZAR MÁS
						{
							// avanzamos suavemente
							scrollOffset -= font.lineHeight;
							scrollVelocity -= font.lineHeight;
						}
					}

					if ((i & KEY_DOWN) > 0 && repeatDelay <= 0)
					{
						if ((getScrollFlags() & 2) > 0 // SI HAY DESPLAZAMIENTO
						        && scrollVelocity <= SCROLL_SPEED) // SI SE PUEDE AVANZAR MÁS
						{
							// avanzamos suavemente
							scrollOffset += font.lineHeight;
							scrollVelocity += font.lineHeight;
						}
					}
				}
			}
		}
		
		// Both flags are consumed here, so a press and release arriving between two updates are
		// handled together in one call.
		boolean pointerPressed = (pendingPointerEvents & POINTER_PRESS) > 0;
		boolean pointerReleased = (pendingPointerEvents & POINTER_RELEASE) > 0;
		if (pointerReleased)
			pendingPointerEvents &= ~POINTER_RELEASE;
		if (pointerPressed)
			pendingPointerEvents &= ~POINTER_PRESS;

		int touched = -1;
		// Touch buttons occupy the bottom 40 rows and the outer 45 columns of the buffer; each
		// side resolves to its lowest-numbered active button.
		if (pointerY >= bufferHeight - 40) // Dentro de la zona de los botones
		{
			if (pointerX < 45) // SI DOMINA LA IZQUIERDA
				touched = findButtonIndex(0);
			else if (pointerX >= bufferWidth - 45) // SI DOMINA LA DERECHA
				touched = findButtonIndex(1);
		}

		if (pointerPressed)
			touchedIndex = touched;

		if (pointerReleased)
		{
			// A tap on a touch button becomes pendingAction and is resolved on the next update;
			// when the pointer is over a different button, touchedIndex is cleared and that press
			// no longer counts.
			if (touched == touchedIndex && touched >= 0)
				pendingAction = touched;
			touchedIndex = -1; // borramos para evitar que se ejecute más de una vez
		}
		else if (touched != touchedIndex)
			touchedIndex = -1;

		// The hit zone reaches 16 pixels above and below the menu, and 24 pixels beyond each side
		// of the item text centred on menuX. Example with font.height 10 and menuY 100: a release
		// at pointerY 125 selects row (125 + 6 - 100) / 22 = 1.
		if (pointerReleased && mode == 1)
		{
			int index = -1;
			int height = menuHeight + 32;
			int dy = pointerY + 16 - menuY;
			if (dy >= 0 && dy < height)
			{
				int dx = 0;
				index = (pointerY + 6 - menuY) / (font.height + 12);
				if (index < 0)
					index = 0;
				else if (index >= menuItems.length)
					index = menuItems.length - 1;
				int itemWidth = font.stringWidth(menuItems[index]);
				dx = pointerX - (menuX - (itemWidth >> 1));
				if (-dx >= 24 || dx >= itemWidth + 24)
					index = -1;
			}

			if (index >= 0)
			{
				// Tapping another item only moves the selection, reporting 0 or 1 like up and
				// down; tapping the selected item chooses it.
				if (index < selectedIndex)
					keyId = 0;
				else if (index > selectedIndex)
					keyId = 1;
				else
				{
					keyId = ACTION_SELECT_ITEM;
					argument = index;
				}
				selectedIndex = index;
			}
		}

		// Scroll por resbalón
		if (scrollVelocity > 0) // Si está resbalando abajo
		{
			// While a glide remains, its scroll action overrides any keyId chosen earlier in this
			// update.
			scrollVelocity -= SCROLL_SPEED;
			if (scrollVelocity < 0)
				scrollVelocity = 0;
			keyId = ACTION_SCROLL_DOWN;
		}

		if (scrollVelocity < 0) // Si está resbalando arriba
		{
			scrollVelocity += SCROLL_SPEED;
			if (scrollVelocity > 0)
				scrollVelocity = 0;
			keyId = ACTION_SCROLL_UP;
		}

		if (keyId >= 0)
			onAction(keyId, argument);
	}// END UPDATE

	public abstract void onAction (int id, int index);

	public void keyPressed (int key)
	{
		// Unrecognised keys map to 0 and change nothing.
		int flag = mapKeyToMask(key);

		heldKeys |= flag;
		pressedKeys |= flag;
		newKeys |= flag;
	}

	public void keyReleased (int key)
	{
		int flag = mapKeyToMask(key);

		// Only heldKeys is cleared, so a press released before the next update is still in newKeys
		// and pressedKeys.
		heldKeys &= ~flag;
	}

	private int mapKeyToMask (int key)
	{
		// -6 and -7 are tested before game actions so they always act as the first and second soft
		// keys.
		if (key == -6) // 1er botón táctil
			return KEY_SOFT_1;
		if (key == -7) // 2o botón táctil
			return KEY_SOFT_2;

		switch (key)
		{
		case Canvas.KEY_NUM0:
			return KEY_0;
		case Canvas.KEY_NUM1:
			return KEY_1;
		case Canvas.KEY_NUM2:
			// Some digit keys also carry a direction: 2 up, 8 down, 4 left, 6 right and 5 fire.
			return KEY_2 | KEY_UP;
		case Canvas.KEY_NUM3:
			return KEY_3;
		case Canvas.KEY_NUM4:
			return KEY_4 | KEY_LEFT;
		case Canvas.KEY_NUM5:
			return KEY_5 | KEY_FIRE;
		case Canvas.KEY_NUM6:
			return KEY_6 | KEY_RIGHT;
		case Canvas.KEY_NUM7:
			return KEY_7;
		case Canvas.KEY_NUM8:
			return KEY_8 | KEY_DOWN;
		case Canvas.KEY_NUM9:
			return KEY_9;
		default: // Acciones de Juego
			int gameAction = getGameAction(key);
			switch (gameAction)
			{
			case Canvas.UP:
				return KEY_UP;
			case Canvas.DOWN:
				return KEY_DOWN;
			case Canvas.FIRE:
				return KEY_FIRE;
			case Canvas.LEFT:
				return KEY_LEFT;
			case Canvas.RIGHT:
				return KEY_RIGHT;
			default: // Códigos de soft keys según el fabricante
				switch (key)
				{
				case -203:
				case -22:
				case -7:
				case -4:
				case 22:
				case 57346:
					return KEY_SOFT_2; // 2o botón táctil
				case -202:
				case -21:
				case -6:
				case -1:
				case 21:
				case 57345:
					return KEY_SOFT_1; // 1er botón táctil
				}
			}
		}

		return 0;
	}

	// Para obtener la próxima tecla presionada en orden pero sin las simultáneas mientras se pulsa más de una a la vez
	public final int pollPressedKey ()
	{
		// Returns the lowest pending bit and clears it, or 0 when nothing is pending: after key 2
		// (KEY_2 | KEY_UP) it returns 4, then 1024, then 0.
		int flag = 0, i = 1;
		while (pressedKeys != 0)
		{
			if ((pressedKeys & i) > 0)
			{
				flag = i;
				pressedKeys &= ~i;
				break;
			}
			i <<= 1;
		}

		return flag;
	}

	public final void clearHeld ()
	{
		heldKeys = 0;
	}

	public final void resetInput ()
	{
		// Touch buttons and combo progress are kept.
		newKeys = pressedKeys = heldKeys = 0;
		pendingAction = -1;
	}

	// Las coordenadas de pantalla se pasan a coordenadas del buffer (escala x2).
	public void pointerPressed (int x, int y)
	{
		// Halving maps screen coordinates to buffer coordinates because paint draws the buffer at
		// twice its size.
		x /= 2;
		y /= 2;

		pointerX = x;
		pointerY = y;
		pointerEvents |= POINTER_PRESS;
		pendingPointerEvents |= POINTER_PRESS;
		pointerDown = true;
		pressFrames = 0;
	}

	public void pointerReleased (int x, int y)
	{
		x /= 2;
		y /= 2;

		pointerX = x;
		pointerY = y;
		dragDeltaX = dragDeltaY = 0;
		pointerEvents |= POINTER_RELEASE;
		pendingPointerEvents |= POINTER_RELEASE;
		// A release within 8 updates of the press also counts as a click; update itself reads only
		// the press and release flags.
		if (pressFrames <= 8)
		{
			pointerEvents |= POINTER_CLICK;
			pendingPointerEvents |= POINTER_CLICK;
		}
		pointerDown = false;
	}

	public void pointerDragged (int x, int y)
	{
		x /= 2;
		y /= 2;

		dragDeltaX += x - pointerX;
		dragDeltaY += y - pointerY;
		pointerX = x;
		pointerY = y;
		pointerEvents |= POINTER_MOVE;
		pendingPointerEvents |= POINTER_MOVE;
	}

	public final boolean wasPressed (int typeFlags)
	{
		boolean wasPressed = false;

		// Returns true if any of the requested flags is set and clears all of them, without
		// touching the flags update reads: wasPressed(POINTER_CLICK) answers once per click.
		if ((pointerEvents & typeFlags) > 0)
		{
			wasPressed = true;
			pointerEvents &= ~typeFlags;
		}

		return wasPressed;
	}

	public final void clearPointer ()
	{
		pendingPointerEvents = pointerEvents = 0;
		pointerDown = false;
	}

	public final boolean isPointerIn (int x, int y, int width, int height, int tolerance)
	{
		boolean in = false;

		// The rectangle grows by tolerance on every side: x 10, width 20 and tolerance 4 accept
		// pointerX from 6 to 33.
		x -= tolerance;
		y -= tolerance;

		if (pointerX >= x && pointerX < x + (width + (tolerance << 1)))
		{
			if (pointerY >= y && pointerY < y + (height + (tolerance << 1)))
				in = true;
		}

		return in;
	}

	public final void updateTouchButtons (int[] activeTouchKeys)
	{
		// Active buttons missing from the list are released first, then every non-negative entry
		// is pressed, so negative entries act as empty slots.
		for (int i = 1, j = 0; i >= 0; i <<= 1, j++)
		{
			if ((touchButtons & i) > 0)
			{
				int k = activeTouchKeys.length;
				boolean exists = false;
				while (--k >= 0)
				{
					if (activeTouchKeys[k] == j)
					{
						exists = true;
						break;
					}
				}

				if (!exists)
					releaseButton(j);
			}
		}

		int i = activeTouchKeys.length;
		while (--i >= 0)
		{
			int index = activeTouchKeys[i];
			if (index >= 0)
				pressButton(index);
		}
	}

	public final void pressButton (int index)
	{
		touchButtons |= 1 << index;
	}

	public final void releaseButton (int index)
	{
		touchButtons &= ~(1 << index);
	}

	public void commandAction (Command c, Displayable d)
	{
	}

	public final int findButtonIndex (int dir)
	{
		int index = -1;

		// Returns the lowest-numbered active button on side dir (0 left, 1 right), or -1 when that
		// side has none.
		for (int i = 1, j = 0; i >= 0; i <<= 1, j++)
		{
			if ((touchButtons & i) > 0 && dir == sides[buttonSideIndex[j]])
			{
				index = j;
				break;
			}
		}

		return index;
	}

	public abstract void onChoice (int index);

	// Audio

	public final void loadSounds (String file, int[] audioTypes)
	{
		// The file holds one length-prefixed block per sound, in the order of audioTypes, whose
		// entries index mimeTypes. The arrays are allocated only on the first call, so a later
		// call may not load more sounds. Every player is realized and prefetched up front.
		openResource(file);
		playerCount = audioTypes.length;
		if (players == null)
			players = new Player[playerCount];

		if (playerTypes == null)
			playerTypes = new int[playerCount];

		if (soundData == null)
			soundData = new byte[playerCount][];

		for (int i = 0; i < playerCount; i++)
		{
			playerTypes[i] = audioTypes[i];
			soundData[i] = readByteArray();
			try
			{
				Player player = Manager.createPlayer(new ByteArrayInputStream(soundData[i]), mimeTypes[playerTypes[i]]);
				players[i] = player;
				player.realize();
				player.prefetch();
			}
			catch (Exception e)
			{
				playerCount = 0; // Sin sonidos disponibles
				break;
			}
		}
		closeResource();
	}

	public final void playSound (int index, int loops)
	{
		// Both the per-update cooldown and an endless loop of the same sound suppress the request.
		if (soundCooldown > 0)
			return;

		if (loopingSound == index)
			return; // No se debe reproducir el mismo cuando ya está looping

		if (index >= 0 && index < playerCount)
		{
			prepareSound (index, loops);
			if (currentPlayer == null)
				return;
			resumeSound();
			soundCooldown = 1;
		}
	}

	private void prepareSound (int index, int loops)
	{
		if (soundData == null)
			return;
		if (index < 0 || index >= playerCount)
			return;

		// A loop count of 0 becomes -1, which Player.setLoopCount treats as looping without end.
		if (loops == 0)
			loops--;

		// Si el sonido ya está preparado no se hace nada.
		boolean cancel = false;
		// A same-sound player that is already prefetched is kept as it is; a started one is
		// stopped first, since the loop count cannot be set while a player is started.
		if (currentPlayer != null && index == currentSound)
		{
			if (currentPlayer.getState() == Player.PREFETCHED)
				cancel = true;
		}
		if (cancel)
			return;

		try
		{
			if (currentPlayer == null || currentSound != index)
			{
				// releaseSound closes the old player only when its players slot is empty, so
				// cached players survive the switch.
				releaseSound();

				if (players[index] == null)
					currentPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[index]),
					                                     mimeTypes[playerTypes[index]]);
				else
					currentPlayer = players[index];
			} else
				stopSound();

			if (currentPlayer == null)
				return;

			// Storing the player in its slot keeps it cached, so later switches reuse it instead
			// of closing it.
			players[index] = currentPlayer;
			currentSound = index;

			if (currentPlayer.getState() == Player.UNREALIZED)
				currentPlayer.realize();
			if (currentPlayer.getState() == Player.REALIZED)
				currentPlayer.prefetch();

			currentPlayer.setLoopCount(loops);

			// At 100 the device level is left unchanged; at 0 resumeSound never starts playback.
			if (volume > 0 && volume < 100) // Cuando es 0 no hace falta buscar el control
			{
				VolumeControl volumeControl = null;
				Control[] controls = currentPlayer.getControls();
				int controlCount = controls == null ? 0 : controls.length;
				while (--controlCount >= 0)
				{
					if (controls[controlCount] instanceof VolumeControl)
					{
						volumeControl = (VolumeControl)controls[controlCount];
						break;
					}
				}

				if (volumeControl != null)
					volumeControl.setLevel(volume);
			}

			loopCount = loops;
		}
		catch (IOException e)
		{}
		catch (IllegalStateException e)
		{}
		catch (MediaException e) {}
	}

	public final void resumeSound ()
	{
		// A volume of 0 silences every sound, including looping ones.
		if (volume == 0)
			return;

		// currentSound is -1 before any sound was prepared, and prepareSound rejects it, so
		// nothing starts then.
		if (currentPlayer == null)
			prepareSound(currentSound, loopCount); // Volverlo a cargar

		if (currentPlayer == null || currentPlayer.getState() == Player.STARTED)
			return;

		// Volver a preparar
		if (currentPlayer.getState() != Player.PREFETCHED)
			prepareSound (currentSound, loopCount);

		// Endless loops are remembered in loopingSound so playSound will not restart the same
		// sound.
		if (loopCount < 0)
			loopingSound = currentSound;
		else
			loopingSound = -1;

		try
		{
			currentPlayer.start();
		}
		catch (IllegalStateException e)
		{}
		catch (MediaException e) {}
	}

	public final void releaseSound ()
	{
		if (currentPlayer == null)
			return;

		// Only players without a cached slot are deallocated and closed; cached ones are just
		// stopped.
		boolean destroy = players[currentSound] == null;
		stopSound();
		try
		{
			if (destroy)
				currentPlayer.deallocate();
			if (destroy)
				currentPlayer.close();
		}
		catch (IllegalStateException e)
		{}  // Ignore Player already closed exception

		currentPlayer = null;
	}

	private void stopSound ()
	{
		if (currentPlayer == null)
			return;

		try
		{
			// Clearing loopingSound lets playSound start the same sound again later.
			loopingSound = -1;
			currentPlayer.stop();
		}
		catch (IllegalStateException e)
		{}
		catch (MediaException e)
		{}  // Ignora Player already closed exception
	}

	public final void stopPlayback ()
	{
		stopSound();
	}

	public void playerUpdate (Player player, String event, Object eventData)
	{
	}

	public final void vibrate (int duration)
	{
		if (vibrationEnabled)
		{
			// Vibration is skipped when disabled, and a duration the display rejects is ignored.
			try
			{
				display.vibrate(duration);
			}
			catch (IllegalArgumentException e) {}
		}
	}

	// DATA

	public final DataInputStream openResource (String file)
	{
		// file.getClass() is String.class, so a name without a leading '/' resolves relative to
		// the java.lang package. When no resource is found, resourceStream keeps its previous
		// value and is returned.
		InputStream is = file.getClass().getResourceAsStream(file);
		if (is != null)
			resourceStream = new DataInputStream(is);

		return resourceStream;
	}

	public final void closeResource ()
	{
		// Closes the stream, clears the field and requests garbage collection; openResource must
		// have set the stream first.
		try
		{
			resourceStream.close();
		}
		catch (IOException e) {}
		resourceStream = null;

		System.gc();
	}

	// Salta el número indicado de bloques de bytes.
	public final void skipBlocks (int count)
	{
		// Each block is read fully into memory and discarded, so skipping costs as much as
		// reading.
		while (--count >= 0)
			readByteArray();
	}

	public final Image readImage ()
	{
		// The block bytes are handed to Image.createImage, which decodes them.
		byte[] imageBytes = readByteArray();
		return Image.createImage(imageBytes, 0, imageBytes.length);
	}

	public final Sprite createSprite (int frameWidth, int frameHeight)
	{
		Image image = readImage();
		return new Sprite(image, frameWidth, frameHeight, 8);
	}

	public String[] readStringArray (String file)
	{
		String[] itemsList = null;

		openResource(file);

		if (resourceStream != null)
		{
			try
			{
				// The format is a 4-byte count followed by that many readUTF strings; a read error
				// leaves later entries null, and a missing resource returns null.
				int t = resourceStream.readInt();
				itemsList = new String[t];
			
				for (int i = 0; i < t; i++)
					itemsList[i] = resourceStream.readUTF();
			} catch (IOException e)
			{}

			closeResource();
		}

		return itemsList;
	}

	// Lee un bloque de bytes precedido por su longitud. Los errores de lectura se propagan.
	public final byte[] readByteArray ()
	{
		try
		{
			// The length is a big-endian int from DataInputStream.readInt and must not be
			// negative; any failure propagates unchecked.
			byte[] data = new byte[resourceStream.readInt()];
			readFully(data);
			return data;
		} catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	public final void readFully (byte[] buf)
	{
		try
		{
			resourceStream.readFully(buf);
		} catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	public static String replaceAll (String str, String[] find, int[] replace)
	{
		// Pairs are applied from last to first, each find string replaced by its integer in
		// decimal, so replace needs an entry for every find.
		int i = find.length;
		while (--i >= 0)
			str = replaceInt(str, find[i], replace[i]);
		return str;
	}

	public static String replaceInt (String str, String find, int replace)
	{
		return replaceString (str, find, Integer.toString(replace));
	}

	public static String replaceString (String str, String find, String replace)
	{
		int index = -1;
		StringBuffer sb;

		// Each pass rebuilds the string and searches again from its start: "a%d%d" with "%d" and
		// "7" takes two passes and gives "a77".
		while ((index = str.indexOf(find)) >= 0) // Ponemos en index la posicion de la aparicion de find
		{
			sb = new StringBuffer();
			sb.append(str.substring(0, index));
			sb.append(replace);
			sb.append(str.substring(index + find.length()));
			str = sb.toString();
		}

		return str;
	}

	public static byte[] loadRecord (int id)
	{
		byte[] data = null;
		RecordStore r = null;
		String name = "RS";

		try
		{
			// Opens the store "RS", creating it if absent; returns record 1, or null when the
			// store is empty or any step fails, and closes the store in every case.
			r = RecordStore.openRecordStore (name, true);

			if (r.getNumRecords() > 0)
				data = r.getRecord (1);
		}
		catch (Exception e)
		{}

		if (r != null) try
		{
			r.closeRecordStore();
		}
		catch (Exception e) {}

		System.gc();

		return data;
	}

	// Siempre se usa el registro 1.
	public static boolean saveRecord (int id, byte[] data)
	{
		boolean saved = false;
		RecordStore r = null;
		String name = "RS";

		try
		{
			r = RecordStore.openRecordStore (name, true);

			// An existing record 1 is overwritten; otherwise a new record is added only when
			// enough space is available. The first record added to an empty store gets ID 1, the
			// one loadRecord reads.
			if (r.getNumRecords() > 0)
			{
				r.setRecord (1, data, 0, data.length);
				saved = true;
			}

			if (!saved && r.getSizeAvailable() >= data.length) // Si no existe, se crea
			{
				r.addRecord (data, 0, data.length);
				saved = true;
			}
		}
		catch (Exception e)
		{}

		if (r != null) try
		{
			r.closeRecordStore();
		}
		catch (Exception e) {}

		System.gc();

		return saved;
	}
	
	public static int randomInt (int range)
	{
		if (range == 0)
			return 0;

		if (random == null)
			random = new Random(System.currentTimeMillis());
		// The result keeps the sign of range and has magnitude below it: randomInt(5) gives 0 to
		// 4, randomInt(-5) gives -4 to 0.
		int r, max = range < 0 ? -range : range;
		if ((r = random.nextInt()) < 0)
			r = -r;
		r = r % max;
		if (range < 0)
			r = -r;
		return r;
	}

	public static void collectGarbage ()
	{
		System.gc();
	}

	// Relanza cualquier excepción sin declararla.
	private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T
	{
		// The unchecked cast to T throws the original throwable unchanged, checked or not; callers
		// write throw rethrow(e) only so their code path ends without a return value.
		throw (T) thrown;
	}
}
