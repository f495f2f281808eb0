/*
 * Runs a full-screen card-matching memory game on a MIDP canvas. An integer screenState picks
 * which screen paint draws and how keyPressed reacts, and per-screen loaders fill the image fields
 * that paint reads for that screen. startLevel clears the board and calls setupLevel, which
 * permutes face values with shuffleOrder before fillCards lays them out and scatters them over the
 * cells. keyPressed moves the cursor and turns cards face up, recordFlip collects them in selected
 * and raises pairPending and pairMatched, markPairsTwo or markPairsThree and clearSelection
 * resolve that selection through cardState, and checkWin tests the board. A fade overlay driven by
 * transitionState and transitionStep is painted last over every screen.
 */
package app.game;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps all game, text and input state in package-visible fields that paint reads and that
 * keyPressed and the board methods change; drawText, called from paint, also clamps pageIndex.
 */
public class MemoryCanvas extends FullCanvas {

	/**
	 * Created in the constructor; recordFlip and checkWin play sounds through it only when soundOn
	 * is true.
	 */
	private SoundManager sound = null;
	
	/**
	 * Row marked by the arrow on screen 6: 0 changes savedLevel and 1 changes savedDifficulty;
	 * keyPressed wraps it between 0 and 1.
	 */
	int optionRow = 0;

	/**
	 * keyPressed sets pendingStop to 301 when a level result is showing, and pendingExit to 301
	 * when the game is won, each after a confirm or soft key; setupLevel sets pendingStop back to
	 * 0.
	 */
	int pendingStop = 0;
	int pendingExit = 0;

	int pauseFrames = 0;
	/**
	 * Points at the most recently constructed canvas; the constructor assigns it.
	 */
	private static MemoryCanvas instance = null;
	/**
	 * Both sizes start at 128 and are replaced with the real canvas size in the constructor; many
	 * drawing offsets below are fixed pixel values that do not scale with these sizes.
	 */
	int screenWidth = 128; // 宽
	int screenHeight = 128; // 高
	/**
	 * When true, both menu arrows are drawn 30 pixels further left inside their clips, which shows
	 * a different part of arrowSmallImage.
	 */
	boolean mirrored = false;
	int lastMessage = 0;
	int spareValue = 0;
	int spareIndex = 0;
	int spareTick = 0;
	int spareOffset = 0;
	/**
	 * pageIndex counts pages of linesPerPage lines each for drawText; previousPage stops at 0 and
	 * drawText pulls it back when it runs past the last line.
	 */
	int pageIndex = 0;
	int linesPerPage = 5;
	/**
	 * Holds wrapped text lines. wrapText writes at index lineCount, so a message must wrap into at
	 * most 70 lines, and clearTextLines must fill the array first so each line begins as a single
	 * space rather than null.
	 */
	String[] textLines = new String[70];
	String message = "";
	String introText = "游戏背景：\n"
			+ "话说唐僧师徒四人跋山涉水，历经九九八十一难，好不容易来到西天圣地，正庆幸苦尽甘来之时，雷音寺看门僧却要考较他们的眼力，要完成他的任务才让师徒四人见佛主……唉，这可是人家的地头，难不成打进去？自然而然，练就火眼金睛的孙悟空出马。可惜齐天大圣不争气，居然长了沙眼……亲爱的玩家朋友，瞪大您的眼睛，帮帮可怜的齐天大圣吧！不然师傅的紧箍咒就要开唱了。游戏分普通版和加强版，可在游戏设置里选择难度及关卡。普通版只需翻出两张相同纸牌；而加强版需三张。\n"
			+ "\n" + "操作指南：\n" + "按方向键移动光标，‘5’键翻看，靠记忆依次翻出相同的几张牌即可消去，限定时间内消完所有纸牌过关。随着关数增加，难度也越大，建议游戏时自备‘滴眼液’一瓶。\n"
			+ "温馨提示：\n" + "游戏前设置好手机声音，以获得最佳效果。\n" + "\n" + "服务电话：\n" + "0000-1234567\n" + "01300000000\n"
			+ "服务邮箱：\n" + "service@studio.example";
	String helpText="        毫不迟疑，加入“星光部落”，即刻获赠新星光最火游戏！每月送出一部游戏手机，更可能全年玩免费游戏哦！详见：\n"
			+ "手机网址：\n" + "play.studio.example\n" + "互联网站：\n" + "play.studio.example\n" + "\n" + "最劲精品推介\n"
			+ "*王牌小兵系列*：\n" + "正义之矛\n" + "3D坦克大战\n" + "3D机甲特勤\n" + "3D特种精英\n" + "火星任务\n" + "敌后武工队\n"
			+ "王牌小兵\n" + "*坏企鹅系列*：\n" + "3D光子隧道\n" + "泰坦尼克\n" + "极地运动家\n" + "太空骇客\n" + "炼狱魔龙\n" + "冰岛惊魂\n"
			+ "坏企鹅\n" + "坏企鹅II\n" + "*西游三部曲*：\n" + "悟空传\n" + "*双人对战*：\n" + "楚汉争霸\n" + "*十三姨探案系列*：\n"
			+ "孤岛迷案\n" + "*角色扮演*：\n" + "魔龙传奇\n" + "*恶搞游戏*：\n" + "魔兔之月\n" + "*益智游戏*：\n" + "千里走单骑\n"
			+ "\n" + "尽在梦网百宝箱：\n" + "Wap地址：\n" + "mbox.monternet.com\n" + "Web地址：\n" + "www.monternet.com\n"
			+ "\n" + "*敬请期待*：\n" + "水浒战纪\n" + "七彩瀑传说\n" + "海洋之光\n" + "动物列车\n" + "厦门麻将\n" + "魔鬼教官\n"
			+ "俏食神";
	
	/**
	 * Progress of wrapText: textPos is the next character to consume, lineCount the index of the
	 * line being built, textOverflow becomes 1 once the lines would exceed the height limit, and
	 * textOffset adds to that height test; setMessage resets all four.
	 */
	int textOffset = 0;
	int textPos = 0;
	int lineCount = 0;
	int textOverflow = 0;
	int spareLimitA = 35;
	int spareLimitB = 35;

	Display display;

	GameMidlet midlet = null;

	int spareCount = 0;
	int spareTotal = 0;
	Image logoImage;
	Image flashImage;// 闪动
	Image arrowSmallImage;// 菜单画面的箭头
	Image menuImage;// 菜单画面
	Image spareImageA;// 空
	Image wordImage;// 根文字
	Image banImage;
	Image selImage;
	Image cellBackImage;
	Image lineImage;
	Image timeImage;
	Image cellFrontImage;
	Image wordKImage;
	Image spareImageB;
	Image digitImage;
	Image spareImageC;
	Image spareImageD;
	Image passImage;
	Image cursorImage;
	Image menuLogo;
	Image bootLogo;
	Image companyLogo;
	Image okImage;
	Image backImage;
	Image arrowImage;
	Image settingImage;
	Image arrowTwoImage;
	protected boolean spareFlagA = true;
	protected int keyHeld = 0;
	int keyFive = 0;
	int keyLeftFlag = 0;
	int keyRightFlag = 0;
	int keyUpFlag = 0;
	int keyDownFlag = 0;
	int fireFlag = 0;
	int softKeyLeft = 0;
	int softKeyRight = 0;
	int spareFlagB = 0;
	int spareFlagC = 0;
	int keyLeftAux = 0;
	int keyRightAux = 0;
	int keyUpAux = 0;
	int keyDownAux = 0;
	int spareIndexC = 0;
	int spareIndexB = 0;
	int spareIndexA = 0;
	int spareIndexD = 0;
	/**
	 * paint and keyPressed also handle state 5, a two-choice screen whose selection is held in
	 * highlightLeft.
	 */
	int screenState = -2;
	// -2、-1 LOGO
	// 0 开场动画
	// 3 menu
	// 4 game
	// 6 游戏设置
	// 7、8 文字说明
	int introStep = 0;// 盒子动画变化
	/**
	 * wrapText measures lines with this font and paint draws with it, so the wrap width matches
	 * what is drawn.
	 */
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * Selected menu entry, 0 to 5 with wraparound; paint shows row menuIndex of wordImage, whose
	 * rows are 13 pixels tall.
	 */
	int menuIndex = 0;
	boolean spareFlagD = false;
	int spareStep = 0;
	int lives = 3;
	int maxLives = 3;
	int startFlag = 0;
	int scoreValue = 0;
	int bonus = 0;
	Random random = new Random();
	/**
	 * Its parity blinks the board cursor, which is shown when it is even, and shakes the menu
	 * arrows by one pixel.
	 */
	int blinkTick = 0;
	int hintCount = 0;
	int levelIndex = 0;
	int savedLevel = 0;
	/**
	 * Selects the row of timeLimits and cardCounts; 1 makes startLevel require three equal cards
	 * instead of two.
	 */
	byte difficulty = 0;// 0 普通 1HARD
	byte savedDifficulty = 0;
	int timeBonusBase = 15;// 计时器初始时间基准值
	int timeBonusStep = 10;// 计时器初始时间增量
	/**
	 * Evaluated once at construction from the two fields above, so changing them later leaves the
	 * table alone. Normal rows lose 15 seconds and hard rows 10: level 0 gives 105 on normal and
	 * 110 on hard, level 5 gives 80 and 85.
	 */
	int[][] timeLimits = { { 120 - timeBonusBase, 115 - timeBonusBase,
			110 - timeBonusBase, 105 - timeBonusBase, 100 - timeBonusBase,
			95 - timeBonusBase },
			{ 120 - timeBonusStep, 115 - timeBonusStep, 110 - timeBonusStep,
					105 - timeBonusStep, 100 - timeBonusStep, 95 - timeBonusStep } };
	int timeLeft = 120;// 计时器初始时间

	// 洗牌部分
	byte shuffleSize = 15;// 洗牌顺序数组大小
	/**
	 * After shuffleOrder runs it holds a random permutation of 0 to 14, and its first entries
	 * become the face values placed by fillCards.
	 */
	byte[] shuffleOrder = new byte[shuffleSize];// 洗牌顺序数组
	/**
	 * Number of distinct face values per level for each difficulty; each value appears pairSize
	 * times per block of groupSize times pairSize cells. The largest entry, 15, uses all of
	 * shuffleOrder.
	 */
	byte[][] cardCounts = { { 8, 10, 11, 13, 15, 15 }, { 5, 6, 7, 8, 9, 10 } };

	/**
	 * recordFlip sets pairPending once a selection is complete, matching or not, and keyPressed
	 * flips no card while it is true; pairMatched marks that the selection is a full set of equal
	 * values.
	 */
	boolean pairPending = false;
	boolean pairMatched = false;

	/**
	 * Cell index is row times boardCols plus column, so the 6 by 5 board has 30 cells, each drawn
	 * 18 by 22 pixels.
	 */
	byte boardCols = 6;// 棋盘列数
	byte boardRows = 5;// 棋盘行数
	byte cursorCol = 0;
	byte cursorRow = 0;
	byte cellWidth = 18;
	byte cellHeight = 22;
	int totalCells = boardCols * boardRows;
	byte[] cardValues = new byte[totalCells];
	/**
	 * Per cell: 99 means face down, the cell's card value means face up, 100 means removed. Face
	 * values come from shuffleOrder and stay below 15, so they never collide with 99 or 100.
	 */
	byte[] cardState = new byte[totalCells];
	/**
	 * Cards needed for a set; startLevel sets 3 on hard and 2 otherwise.
	 */
	int selectCount = 2;
	/**
	 * Slot k holds the value, column and row of the k-th card turned up; a value of 99 marks the
	 * slot empty.
	 */
	byte[][] selected = new byte[3][3];// 3张牌及横纵坐标，要消除的牌
	boolean levelWon = false;
	boolean gameWon = false;
	boolean levelLost = false;
	boolean resumeAllowed = false;
	boolean soundOn = true;
	boolean highlightLeft = true;
	/**
	 * When non-zero, paint ends with drawFade, which covers the screen according to this state and
	 * transitionStep.
	 */
	int transitionState = 0;
	// 0 正常切屏
	// 1 换色渐显
	// 2 载入中
	// 3 换色渐灭
	int transitionStep = 0;
	/**
	 * -99 means no pending target; hideNotify sets it to the menu screen 3.
	 */
	int targetScreen = -99;

	public MemoryCanvas(Display display, GameMidlet gameMidlet) {
		super();
		screenWidth = super.getWidth();
		screenHeight = super.getHeight();
		midlet = gameMidlet;
		instance = this;
		this.display = display;
		sound=new SoundManager();
		// Only the images paint needs for screens -2, -1 and 0 are loaded here; every other screen
		// needs its own loader to run first.
		loadIntroImages();
	}

	public void show() {
		display.setCurrent(this);
	}

	/**
	 * Loads every image at once. An exception from any createImage skips the remaining loads in
	 * this block and leaves those fields as they were; the error is only printed.
	 */
	public void loadAllImages() {
		try {
			menuLogo = Image.createImage("/m_logo.png");
			bootLogo = Image.createImage("/b_logo.png");
			okImage = Image.createImage("/ok.png");
			backImage = Image.createImage("/back.png");
			arrowImage = Image.createImage("/arrow.png");
			arrowTwoImage = Image.createImage("/arrow2.png");
			companyLogo = Image.createImage("/c_logo.png");
			logoImage = Image.createImage("/simlife.png");
			flashImage = Image.createImage("/flash.png");
			digitImage = Image.createImage("/digi.png");
			passImage = Image.createImage("/pass.png");
			menuImage = Image.createImage("/menu.png");
			wordKImage = Image.createImage("/wordk.png");
			arrowSmallImage = Image.createImage("/arr.png");
			banImage = Image.createImage("/ban.png");
			wordImage = Image.createImage("/word.png");
			selImage = Image.createImage("/sel.png");
			cellBackImage = Image.createImage("/pai0.png");
			cellFrontImage = Image.createImage("/pai1.png");
			lineImage = Image.createImage("/line.png");
			timeImage = Image.createImage("/time.png");
			cursorImage = Image.createImage("/k.png");
			settingImage = Image.createImage("/set.png");
		} catch (Exception ex) {
			System.out
					.print(new StringBuffer().append("Open image file error!")
							.append(ex).toString());
		}
	}

	/**
	 * Loads the logo and flash images used by the opening screens without releasing anything
	 * first.
	 */
	public void loadIntroImages() {
		try {
			menuLogo = Image.createImage("/m_logo.png");
			bootLogo = Image.createImage("/b_logo.png");
			companyLogo = Image.createImage("/c_logo.png");
			logoImage = Image.createImage("/simlife.png");
			flashImage = Image.createImage("/flash.png");
		} catch (Exception ex) {
			System.out
					.print(new StringBuffer().append("Open image file error!")
							.append(ex).toString());
		}
	}

	/**
	 * Each loader from here on first nulls the shared image fields with releaseImages and then
	 * loads the set one paint branch reads; this one serves the menu, screen 3. If a load fails,
	 * the fields after it stay null.
	 */
	public void loadMenuImages() {
		releaseImages();
		try {
			menuImage = Image.createImage("/menu.png");
			banImage = Image.createImage("/ban.png");
			wordImage = Image.createImage("/word.png");
			arrowSmallImage = Image.createImage("/arr.png");
		} catch (Exception ex) {
			System.out
					.print(new StringBuffer().append("Open image file error!")
							.append(ex).toString());
		}
	}

	/**
	 * Supplies the images screen 4 reads for the board, timer bar, level digit and result banners.
	 */
	public void loadGameImages() {
		releaseImages();
		try {
			digitImage = Image.createImage("/digi.png");
			cursorImage = Image.createImage("/k.png");
			lineImage = Image.createImage("/line.png");
			cellBackImage = Image.createImage("/pai0.png");
			cellFrontImage = Image.createImage("/pai1.png");
			passImage = Image.createImage("/pass.png");
			timeImage = Image.createImage("/time.png");
			backImage = Image.createImage("/back.png");
		} catch (Exception ex) {
			System.out
					.print(new StringBuffer().append("Open image file error!")
							.append(ex).toString());
		}
	}

	/**
	 * Supplies the images screen 6 reads.
	 */
	public void loadOptionImages() {
		releaseImages();
		try {
			arrowImage = Image.createImage("/arrow.png");
			backImage = Image.createImage("/back.png");
			digitImage = Image.createImage("/digi.png");
			okImage = Image.createImage("/ok.png");
			selImage = Image.createImage("/sel.png");
			settingImage = Image.createImage("/set.png");
			wordImage = Image.createImage("/word.png");
			wordKImage = Image.createImage("/wordk.png");
		} catch (Exception ex) {
			System.out
					.print(new StringBuffer().append("Open image file error!")
							.append(ex).toString());
		}
	}

	/**
	 * Supplies the images screen 5 reads.
	 */
	public void loadSettingImages() {
		releaseImages();
		try {
			backImage = Image.createImage("/back.png");
			okImage = Image.createImage("/ok.png");
			settingImage = Image.createImage("/set.png");
			wordImage = Image.createImage("/word.png");
			wordKImage = Image.createImage("/wordk.png");
		} catch (Exception ex) {
			System.out
					.print(new StringBuffer().append("Open image file error!")
							.append(ex).toString());
		}
	}

	/**
	 * Supplies the images screens 7 and 8 read for the text pages.
	 */
	public void loadLevelImages() {
		releaseImages();
		try {
			backImage = Image.createImage("/back.png");
			okImage = Image.createImage("/ok.png");
			wordImage = Image.createImage("/word.png");
			wordKImage = Image.createImage("/wordk.png");
			arrowTwoImage = Image.createImage("/arrow2.png");
		} catch (Exception ex) {
			System.out
					.print(new StringBuffer().append("Open image file error!")
							.append(ex).toString());
		}
	}

	/**
	 * Drops the image references other than arrowTwoImage, spareImageA, spareImageB, spareImageC
	 * and spareImageD, then requests garbage collection. Painting a screen after this without
	 * running its loader passes null to drawImage, which throws NullPointerException.
	 */
	public void releaseImages() {
		menuLogo = null;
		bootLogo = null;
		okImage = null;
		backImage = null;
		arrowImage = null;
		companyLogo = null;
		logoImage = null;
		flashImage = null;
		digitImage = null;
		passImage = null;
		menuImage = null;
		wordKImage = null;
		arrowSmallImage = null;
		banImage = null;
		wordImage = null;
		selImage = null;
		cellBackImage = null;
		cellFrontImage = null;
		lineImage = null;
		timeImage = null;
		cursorImage = null;
		settingImage = null;
		System.gc();
	}

	/**
	 * Clears the latched key flags, including keyFive and both soft keys; the four Aux direction
	 * flags and spareFlagC are left untouched.
	 */
	public void resetCounters() {
		keyHeld = 0;
		keyFive = 0;
		keyLeftFlag = 0;
		keyRightFlag = 0;
		fireFlag = 0;
		keyDownFlag = 0;
		keyUpFlag = 0;
		softKeyLeft = 0;
		softKeyRight = 0;
		spareFlagB = 0;
	}

	/**
	 * Clips to the w by h window at (x, y) and offsets the image so that its sub-rectangle
	 * starting at (imgX, imgY) appears there; anchor 20 is TOP plus LEFT. For example,
	 * drawClipped(g, passImage, 40, 30, 47, 25, 0, 23) shows image rows 23 to 47. The clip stays
	 * set afterwards.
	 */
	private void drawClipped(Graphics g, Image img, int x, int y, int w, int h,
			int imgX, int imgY) {
		g.setClip(x, y, w, h);
		g.drawImage(img, x - imgX, y - imgY, 20);
	}

	public void previousPage() {
		if (pageIndex > 0) {
			pageIndex--;
		}
	}

	/**
	 * No upper bound here; drawText clamps the page when it runs past the text.
	 */
	public void nextPage() {
		pageIndex++;
	}

	/**
	 * Each line becomes a single space, not an empty string, so every wrapped line starts with one
	 * leading space.
	 */
	public void clearTextLines() {
		for (int i = 0; i < textLines.length; i++) {
			textLines[i] = " ";
		}
		System.gc();
	}

	/**
	 * Resets wrap progress but keeps textLines, so clearTextLines must also run before wrapping a
	 * new message; otherwise its characters are appended to the old lines.
	 */
	public void setMessage(String message) {
		this.message = message;
		textOffset = 0;
		textPos = 0;
		lineCount = 0;
		textOverflow = 0;
		System.gc();
	}

	public void drawText(Graphics g, int x, int y) {
		if (pageIndex * linesPerPage > lineCount) {
			pageIndex = lineCount / linesPerPage;
		}
		// lineCount is the index of the last line, not a count, hence the inclusive test; lines
		// are drawn 14 pixels apart.
		for (int k = pageIndex * linesPerPage; k < (pageIndex + 1)
				* linesPerPage && k <= lineCount; k++) {
			g.drawString(textLines[k], x, y + (k - pageIndex * linesPerPage)
					* 14, 20);
		}
	}

	// 文字换行
	public void wrapText(int maxWidth, int maxHeight) {
		// Resumable: it continues from textPos, so calling it again without setMessage adds
		// nothing.
		while (textPos < message.length()) {
			if (message.charAt(textPos) == '\n') {
				lineCount++;
			} else {
				textLines[lineCount] = (new StringBuffer())
						.append(textLines[lineCount])
						.append(message.charAt(textPos)).toString();
				// The character that pushed the width past maxWidth stays on the line and the next
				// character starts a new one, so a line can end up one character wider than
				// maxWidth.
				if (font.stringWidth(textLines[lineCount]) > maxWidth) {
					lineCount++;
					// If the wrap falls just before a newline, that newline is skipped so no empty
					// line follows.
					if (textPos + 1 < message.length()
							&& message.charAt(textPos + 1) == '\n') {
						textPos++;
					}
				}
			}
			textPos++;
			if ((lineCount + 1) * 15 + textOffset > maxHeight) {
				textOverflow = 1;
			}
		}
	}

	/**
	 * Resets the cursor and selection state and builds the board for levelIndex at the current
	 * difficulty; levelWon and gameWon are not changed here.
	 */
	public void startLevel() {
		pairMatched = false;
		cursorCol = 0;
		cursorRow = 0;
		hintCount = 0;
		spareStep = 0;
		startFlag = 1;
		resumeAllowed = false;
		blinkTick = 1;
		if (difficulty == 1) {
			selectCount = 3;
		} else {
			selectCount = 2;
		}
		// resetBoard must run before setupLevel so every cell starts face down; an exception is
		// printed and the level continues with whatever was built.
		try {
			resetBoard();
			setupLevel(levelIndex, difficulty);
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			ex.printStackTrace();
		}

		// Empties all three selection slots, so the first flip lands in slot 0.
		for (int k = 0; k < 3; k++) {
			selected[k][0] = 99;
			selected[k][1] = 0;
			selected[k][2] = 0;
		}
	}

	/**
	 * Writing 99 into cardState turns each cell face down.
	 */
	public void resetBoard() {
		for (int i = 0; i < shuffleSize; i++) {
			shuffleOrder[i] = 0;
		}
		for (int j = 0; j < totalCells; j++) {
			cardValues[j] = 0;
			cardState[j] = 99;
		}
	}

	/**
	 * Precondition: level is 0 to 5 and diff is 0 or 1, the bounds of timeLimits and cardCounts.
	 * shuffleOrder must come before fillCards, which reads its result.
	 */
	public void setupLevel(int level, byte diff) {
		pendingStop = 0;
		shuffleOrder();
		fillCards();
		timeLeft = timeLimits[diff][level];
		levelLost = false;
	}

	public void shuffleOrder() {
		for (int i = 0; i < shuffleSize; i++) {
			shuffleOrder[i] = (byte) i;
		}
		// Swaps each position with a randomly drawn one to permute the identity sequence 0 to 14.
		for (int i = 0; i < shuffleSize; i++) {
			int j = Math.abs(random.nextInt()) % shuffleSize;
			if (i != j) {
				byte tmp = shuffleOrder[i];
				shuffleOrder[i] = shuffleOrder[j];
				shuffleOrder[j] = tmp;
			}
		}
	}

	/**
	 * Fills cells in blocks: within a block of groupSize times pairSize cells, slot s gets
	 * shuffleOrder[s / pairSize], and the write index equals i. Normal level 0 has groupSize 8, so
	 * cells 0 to 15 hold the first 8 values twice each and cells 16 to 29 the first 7 values twice
	 * more. On hard level 0, with 5 values in threes, both 15-cell blocks are full. For every
	 * table entry each value ends up a multiple of pairSize times, so every card belongs to a full
	 * set.
	 */
	public void fillCards() {
		int i = 0;
		int j = 0;
		int pairSize;
		int groupSize = cardCounts[difficulty][levelIndex];
		if (difficulty == 1) {
			pairSize = 3;
		} else {
			pairSize = 2;
		}
		while (i < totalCells) {
			int slotIndex = 0;
			// 每行依次放入 groupSize 组相同的牌
			while (slotIndex < groupSize * pairSize && i < totalCells) {
				for (int l = 0; l < pairSize && i < totalCells; i++, l++) {
					cardValues[(j * groupSize * pairSize) + slotIndex] = shuffleOrder[slotIndex
							/ pairSize];
					slotIndex++;
				}
			}
			j++;
		}
		// Then scatters the values by swapping each cell with a randomly chosen cell.
		for (int p = 0; p < totalCells; p++) {
			int q = Math.abs(random.nextInt()) % totalCells;
			if (q != p) {
				byte tmp = cardValues[q];
				cardValues[q] = cardValues[p];
				cardValues[p] = tmp;
			}
		}
	}

	/**
	 * Records the card just turned face up. With two-card sets the first flip fills slot 0; a
	 * second, different value fills slot 1 and sets only pairPending; an equal value also sets
	 * pairMatched and plays the match sound.
	 */
	public void recordFlip(int col, int row, byte cardValue) {
		if (selectCount == 2) {
			if (selected[0][0] == 99) {
				selected[0][0] = cardValue;
				selected[0][1] = (byte) col;
				selected[0][2] = (byte) row;
			} else if (selected[0][0] != 99) {
				if (selected[0][0] != cardValue) {
					selected[1][0] = cardValue;
					selected[1][1] = (byte) col;
					selected[1][2] = (byte) row;
					pairPending = true;
				} else if (selected[0][0] == cardValue) {
					if (selected[1][0] == 99) {
						selected[1][0] = cardValue;
						selected[1][1] = (byte) col;
						selected[1][2] = (byte) row;
						if (selectCount == 2) {
							pairMatched = true;
							pairPending = true;
							if (soundOn) {
								sound.playMatchSound();
							}
						}
					} else if (selected[1][0] != 99) {
						if (selected[1][0] != cardValue) {
							selected[2][0] = cardValue;
							selected[2][1] = (byte) col;
							selected[2][2] = (byte) row;
							pairPending = true;
						} else if (selected[1][0] == cardValue) {
							selected[2][0] = cardValue;
							selected[2][1] = (byte) col;
							selected[2][2] = (byte) row;
							if (selectCount == 3) {
								pairMatched = true;
								pairPending = true;
								if (soundOn) {
									sound.playMatchSound();
								}
							}
						}
					}
				}
			}
		}
		// With three-card sets the card goes into the first empty slot and then the slots are
		// judged. A second card unlike the first, or a third unlike the first two, ends the
		// selection as a miss; three equal values end it as a match. Example: values 4, 4, 7 set
		// only pairPending, while 4, 4, 4 set both flags.
		if (selectCount == 3) {
			System.out.println("clear 3");
			if (selected[0][0] == 99) {
				selected[0][0] = cardValue;
				selected[0][1] = (byte) col;
				selected[0][2] = (byte) row;
			} else if (selected[1][0] == 99) {
				selected[1][0] = cardValue;
				selected[1][1] = (byte) col;
				selected[1][2] = (byte) row;
			} else if ((selected[1][0] != 99) && (selected[2][0] == 99)) {
				selected[2][0] = cardValue;
				selected[2][1] = (byte) col;
				selected[2][2] = (byte) row;
			}
			if (selected[0][0] != 99) {
				if ((selected[1][0] != selected[0][0])
						&& (selected[1][0] != 99)) {
					pairPending = true;
				} else if ((selected[1][0] == selected[0][0])
						&& (selected[1][0] != selected[2][0])
						&& (selected[2][0] != 99)) {
					pairPending = true;
				} else if ((selected[1][0] == selected[0][0])
						&& (selected[2][0] == selected[1][0])
						&& (selected[0][0] == selected[2][0])) {
					pairPending = true;
					pairMatched = true;
					if (soundOn) {
						sound.playMatchSound();
					}
				}
			}
		}
	}

	/**
	 * Marks both selected cells as removed (100) at row times boardCols plus column, so column 2,
	 * row 3 is cell 20. It reads positions from selected, so it must run before clearSelection
	 * empties the slots.
	 */
	public void markPairsTwo() {
		byte sc1 = selected[0][1];// 第一张牌的列
		byte sr1 = selected[0][2];// 第一张牌的行
		byte sc2 = selected[1][1];// 第二张牌的列
		byte sr2 = selected[1][2];// 第二张牌的行
		cardState[sr1 * boardCols + sc1] = 100;// 指定翻牌为深色
		cardState[sr2 * boardCols + sc2] = 100;
	}

	/**
	 * Same as markPairsTwo, for all three slots of a hard-mode set.
	 */
	public void markPairsThree() {
		byte sc1 = selected[0][1];// 第一张牌的列
		byte sr1 = selected[0][2];// 第一张牌的行
		byte sc2 = selected[1][1];// 第二张牌的列
		byte sr2 = selected[1][2];// 第二张牌的行
		byte sc3 = selected[2][1];
		byte sr3 = selected[2][2];
		cardState[sr1 * boardCols + sc1] = 100;// 指定翻牌为深色
		cardState[sr2 * boardCols + sc2] = 100;
		cardState[sr3 * boardCols + sc3] = 100;
	}

	/**
	 * After a miss, turns each used slot's card face down again; after a match the cells are left
	 * as they are. pairMatched is cleared only at the end, which is why a match has to be marked
	 * before this runs.
	 */
	public void clearSelection() {
		for (int i = 0; i < 3; i++) {
			byte sc = selected[i][1];
			byte sr = selected[i][2];
			// A value below 99 means the slot was filled; empty slots hold column and row 0 and
			// must not touch cell 0.
			if (!pairMatched && selected[i][0] < 99) {
				cardState[sr * boardCols + sc] = 99;
			}
			selected[i][0] = 99;
			selected[i][1] = 0;
			selected[i][2] = 0;
		}
		pairMatched = false;
	}

	/**
	 * Called by the platform when the canvas leaves the display; during an unfinished level it
	 * starts a fade-out to the menu and sets resumeAllowed.
	 */
	public void hideNotify() {
		if (screenState == 4 && !levelWon && !levelLost && !gameWon) {
			targetScreen = 3;
			transitionState = 3;
			resumeAllowed = true;
		}
	}

	/**
	 * Clears to white, draws the branch for screenState, and paints the fade last so it covers
	 * everything.
	 */
	public void paint(Graphics g) {
		g.setFont(font);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// -2
		if (screenState == -2) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// Once introStep passes 10, the logo is drawn in full within a 55-pixel band; before
			// that, only the second clip below shows any of it.
			g.setClip(0, (screenHeight - menuLogo.getHeight()) / 2, screenWidth, 55);
			if (introStep > 10) {
				g.drawImage(menuLogo, (screenWidth - menuLogo.getWidth()) / 2,
						(screenHeight - menuLogo.getHeight()) / 2, 20);
			}
			// A strip starting 60 pixels below the logo's top grows by 12 pixels per introStep,
			// for example 60 pixels wide at step 5, revealing that part of the logo from the left.
			g.setClip((screenWidth - menuLogo.getWidth()) / 2,
					(screenHeight - menuLogo.getHeight()) / 2 + 60, introStep *12,
					30);
			g.drawImage(menuLogo, (screenWidth - menuLogo.getWidth()) / 2,
					(screenHeight - menuLogo.getHeight()) / 2, 20);
		} // -1
		else if (screenState == -1) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(bootLogo, (screenWidth - bootLogo.getWidth()) / 2,
					(screenHeight - bootLogo.getHeight()) / 2, 20);
		} // 0
		else if (screenState == 0) {
			int i = 0;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xdcdcdc);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setClip(0, 90, screenWidth, 38);
			g.drawImage(logoImage, 0, 100, 20);
			// Slides the company logo down 14 pixels per step: y is -22 at step 0 and 34 at step
			// 4, then stays at 31.
			if (introStep < 5) {
				i = 34 - (4 - introStep) * 14;
			} else {
				i = 31;
			}
			g.setClip((screenWidth - companyLogo.getWidth()) / 2, i, 98, 22);
			g.drawImage(companyLogo,
					(screenWidth - companyLogo.getWidth()) / 2, i, 20);
			i = (screenWidth - companyLogo.getWidth()) / 2 + 54;
			int k = 34;
			// From step 6 on, frames are picked from flashImage, a sheet of 8 by 9 pixel frames,
			// by shifting the image behind a fixed clip at (i, 34); step 9 uses a clip one pixel
			// taller on each side.
			if (introStep == 6) {
				g.setClip(i, k, 8, 9);
				g.drawImage(flashImage, i, k, 20);
			} else if (introStep == 7) {
				g.setClip(i, k, 8, 9);
				g.drawImage(flashImage, i - 8, k, 20);
			} else if (introStep == 8) {
				g.setClip(i, k, 8, 9);
				g.drawImage(flashImage, i, k - 9, 20);
			} else if (introStep == 9) {
				g.setClip(i, k - 1, 8, 11);
				g.drawImage(flashImage, i, k - 1 - 18, 20);
			} else if (introStep == 10) {
				g.setClip(i, k, 8, 9);
				g.drawImage(flashImage, i - 8, k - 9, 20);
			} else if (introStep == 11) {
				g.setClip(i, k, 8, 9);
				g.drawImage(flashImage, i - 8, k - 18, 20);
			} else if (introStep > 11) {
				g.setClip(i, k, 8, 9);
				g.drawImage(flashImage, i - 8, k - 27, 20);
			}
		} // 3
		else if (screenState == 3) {
			int i = 0;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(menuImage, 0, 0, 20);
			g.setColor(0xffffff);
			g.setClip(29, 90, 69, 22);
			g.drawImage(banImage, 29, 90, 20);
			g.setClip(39, 94, 49, 13);
			// Shifting the word sheet up by menuIndex times 13 shows that entry; menuIndex 2 shows
			// rows 26 to 38.
			g.drawImage(wordImage, 39, 94 - menuIndex * 13, 20);
			if (blinkTick % 2 == 0) {
				i = 1;
			}
			g.setClip(13 - i, 94, 15, 13);
			if (!mirrored) {
				g.drawImage(arrowSmallImage, 13 - i, 94, 20);
			} else {
				g.drawImage(arrowSmallImage, 13 - i - 30, 94, 20);
			}
			g.setClip(99 + i, 94, 15, 13);
			if (!mirrored) {
				g.drawImage(arrowSmallImage, 84 + i, 94, 20);
			} else {
				g.drawImage(arrowSmallImage, 84 + i - 30, 94, 20);
			}
		} // 4
		else if (screenState == 4) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xffcca5);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			// Result banners come from three bands of passImage: rows 0 to 22 for a cleared level,
			// 23 to 47 for the finished game, 48 to 75 for running out of time. levelLost is
			// checked first and gameWon next, so on the last level the game banner wins over
			// levelWon.
			if (levelLost) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(backImage, 0, 0, 20);
				drawClipped(g, passImage, 40, 30, 47, 28, 0, 48);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xffffff);
				g.drawString("很遗憾，时间到！", 18, 60, 20);
				g.drawString("游戏失败！", 30, 80, 20);
			} else if (gameWon) {
				if (difficulty == 0) {
					g.setClip(0, 0, screenWidth, screenHeight);
					g.drawImage(backImage, 0, 0, 20);
					drawClipped(g, passImage, 40, 30, 47, 25, 0, 23);
					g.setClip(10, 60, 130, 120);
					g.setColor(0xffffff);
					g.drawString("恭喜您，通关了！", 18, 60, 20);
					g.drawString("快去滴眼药吧！", 21, 80, 20);
				} else {
					g.setClip(0, 0, screenWidth, screenHeight);
					g.drawImage(backImage, 0, 0, 20);
					drawClipped(g, passImage, 40, 30, 47, 25, 0, 23);
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(0xffffff);
					g.drawString("恭喜您，通关了！", 18, 60, 20);
					g.drawString("练就火眼金睛！", 21, 80, 20);
				}
			} else if (levelWon) {
				g.drawImage(backImage, 0, 0, 20);
				drawClipped(g, passImage, 40, 30, 47, 23, 0, 0);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xffffff);
				g.drawString("恭喜您，过关了！", 18, 60, 20);
				// levelIndex is zero-based and the next level is one more, so levelIndex 0
				// announces level 2.
				g.drawString((new StringBuffer())
						.append("进入第")
						.append(String.valueOf(levelIndex + 2)).append("关！")
						.toString(), 35, 80, 20);
			} else {
				g.setColor(0xA5B68C);
				g.fillRect(0, 0, 50, 200);
				g.setColor(0xFFFFFF);
				int offsety = 9;
				// The board starts at x 20 and y 9: the cell at column j, row i sits at 20 plus
				// 18j, 9 plus 22i.
				for (int i = 0; i < boardRows; i++) {
					for (int j = 0; j < boardCols; j++) {
						g.drawRect(20 + j * cellWidth, i * cellHeight + offsety,
								cellWidth, cellHeight);
						g
								.setClip(20 + j * cellWidth, i * cellHeight
										+ offsety, cellWidth, cellHeight);
						// 如果这个位置的卡片的状态是99，就显示反面
						if (cardState[i * boardCols + j] == 99) {
							// Face-down cards use the first 18-pixel frame of cellBackImage on
							// normal and the second on hard; removed cards use the third.
							if (difficulty == 0) {
								g
										.drawImage(cellBackImage, 20 + j
												* cellWidth, i * cellHeight
												+ offsety, 20);
							} else if (difficulty == 1) {
								g
										.drawImage(cellBackImage, 20 + j
												* cellWidth - 18, i * cellHeight
												+ offsety, 20);
							}
						}
						// 如果这张牌已经被翻开，则显示牌面
						if (cardState[i * boardCols + j] == cardValues[i
								* boardCols + j]) {
							// Value v shows frame v plus 1 of a five-column sheet, counted from 1.
							// For v 4, 5 % 5 is 0, giving column 5, row 1; for v 5, 6 % 5 is 1 and
							// the row becomes 2, giving column 1, row 2.
							int frontX = (cardValues[i * boardCols + j] + 1) % 5;
							int frontY = (cardValues[i * boardCols + j] + 1) / 5;
							if (frontX > 0) {
								frontY += 1;
							}
							if (frontX == 0) {
								frontX = 5;
							}
							g
									.drawRect(20 + j * cellWidth, i * cellHeight
											+ offsety, cellWidth, cellHeight);
							g.drawImage(cellFrontImage, 20 + j * cellWidth
									- (frontX - 1) * cellWidth, i * cellHeight
									+ offsety - (frontY - 1) * cellHeight, 20);
						} else if (cardState[i * boardCols + j] == 100) {// 深色
							g.setClip(20 + j * cellWidth, i * cellHeight
									+ offsety, 18, 22);
							g.drawImage(cellBackImage, 20 + j * cellWidth - 36,
									i * cellHeight + offsety, 20);
						}
					}
				}
				// The cursor is drawn only when blinkTick is even.
				if ((blinkTick % 2) < 1) {
					g.setClip(20 + cursorCol * cellWidth, cursorRow
							* cellHeight + offsety, cellWidth, cellHeight);
					g.drawImage(cursorImage, 20 + cursorCol * cellWidth,
							cursorRow * cellHeight + offsety, 20);
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(lineImage, 0, 0, 20);
				g.drawImage(lineImage, 0, 119, 20);
				/* 画倒计时条 */
				g.setColor(0x106984);
				g.fillRect(0, 0, 20, screenHeight);
				// The bar height scales the remaining time to 82 pixels and grows upward from y
				// 90; with a limit of 105 and 52 seconds left it is 52 times 82 / 105 = 40.
				int barHeight = timeLeft * 82 / timeLimits[difficulty][levelIndex];
				g.setClip(7, 90 - barHeight, 6, barHeight);
				g.setColor(0xff8221);
				g.fillRect(7, 90 - barHeight, 6, barHeight);
				g.setClip(0, 0, 20, screenHeight);
				g.drawImage(timeImage, 0, 0, 20);
				g.setClip(7, 109, 6, 7);
				// Shows glyph levelIndex plus 1 of digitImage, a strip of 6-pixel glyphs, so level
				// 0 shows glyph 1.
				g.drawImage(digitImage, 7 - (levelIndex + 1) * 6, 109, 20);
			}
		} // 5
		else if (screenState == 5) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(backImage, 0, 0, 20);
			drawClipped(g, wordKImage, 31, 26, 65, 21, 0, 0);
			drawClipped(g, wordImage, 39, 30, 49, 13, 0, 26);
			// The highlighted side gets a coloured square, and each icon uses a different 13-pixel
			// frame of settingImage depending on which side is highlighted.
			if (highlightLeft) {
				g.setClip(34, 60, 17, 17);
				g.setColor(0xd9a767);
				g.fillRect(34, 60, 17, 17);
				drawClipped(g, settingImage, 36, 62, 13, 13, 0, 13);
				drawClipped(g, settingImage, 77, 62, 13, 13, 39, 13);
			} else {
				g.setClip(75, 60, 17, 17);
				g.setColor(0xd9a767);
				g.fillRect(75, 60, 17, 17);
				drawClipped(g, settingImage, 36, 62, 13, 13, 26, 13);
				drawClipped(g, settingImage, 77, 62, 13, 13, 13, 13);
			}
			drawClipped(g, okImage, 2, 116, 10, 10, 10, 0);
			drawClipped(g, okImage, 116, 116, 10, 10, 0, 0);
		} // 6
		else if (screenState == 6) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xbd5100);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(backImage, 0, 0, 20);
			int i = 5;
			int k = 5;
			if (optionRow == 0) {
				drawClipped(g, arrowImage, 15, 40, 11, 9, 11, 0);
			} else if (optionRow == 1) {
				drawClipped(g, arrowImage, 30, 72, 11, 9, 11, 0);
			}
			g.setClip(20 + i, 10 + k, 79, 54);
			g.drawImage(selImage, 20 + i, 10 + k, 20);
			g.setClip(56 + i, 52 + k, 6, 7);
			// Same digit strip as on the game screen, indexed by savedLevel plus 1.
			g.drawImage(digitImage, 56 + i - (savedLevel + 1) * 6, 52 + k, 20);
			drawClipped(g, wordImage, 40, 70, 49, 13, 0, 78);
			if (savedDifficulty == 0) {
				g.setClip(38, 86, 17, 17);
				g.setColor(0xd9a767);
				g.fillRect(38, 86, 17, 17);
				drawClipped(g, settingImage, 40, 88, 13, 13, 0, 0);
				drawClipped(g, settingImage, 75, 88, 13, 13, 39, 0);
			} else if (savedDifficulty == 1) {
				g.setClip(73, 86, 17, 17);
				g.setColor(0xd9a767);
				g.fillRect(73, 86, 17, 17);
				drawClipped(g, settingImage, 40, 88, 13, 13, 26, 0);
				drawClipped(g, settingImage, 75, 88, 13, 13, 13, 0);
			}
			drawClipped(g, okImage, 2, 116, 10, 10, 10, 0);
			drawClipped(g, okImage, 116, 116, 10, 10, 0, 0);
		} // 7
		else if (screenState == 7 || screenState == 8) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x6a310a);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(backImage, 0, 0, 20);
			drawClipped(g, wordKImage, 31, 13, 65, 21, 0, 0);
			if (screenState == 7) {
				drawClipped(g, wordImage, 39, 17, 49, 13, 0, 39);
			} else if (screenState == 8) {
				drawClipped(g, wordImage, 39, 17, 49, 13, 0, 52);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			// The text is drawn twice, dark one pixel lower and then light, to give it a shadow.
			g.setColor(0x341309);
			drawText(g, 17, 37);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xf8d881);
			drawText(g, 17, 36);
			drawClipped(g, okImage, 2, 116, 10, 10, 10, 0);
			drawClipped(g, okImage, 116, 116, 10, 10, 0, 0);
			drawClipped(g, arrowTwoImage, 52, 105, 7, 8, 0, 0);
			drawClipped(g, arrowTwoImage, 62, 105, 7, 8, 0, 8);
		}
		if (transitionState != 0) {
			drawFade(g);
		}
	}

	/**
	 * The screen is covered by 16 columns spaced 8 pixels apart. State 3 fills transitionStep
	 * pixels of each, so the screen darkens as the step rises to 8; state 1 fills 8 minus the
	 * step, so it clears; state 2 is black with a loading message.
	 */
	public void drawFade(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		if (transitionState == 3) {
			for (int i = 0; i < 16; i++) {
				g.setColor(0);
				g.fillRect(i << 3, 0, transitionStep, screenHeight);
			}
		} else if (transitionState == 2) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			g.drawString("载入中...", 45, 90, 20);
		} else if (transitionState == 1) {
			for (int i = 0; i < 16; i++) {
				g.setColor(0);
				g.fillRect(i << 3, 0, 8 - transitionStep, screenHeight);
			}
		}
	}

	/**
	 * Sets latched flags first, then acts on the key for the current screen.
	 */
	public void keyPressed(int keyCode) {
		keyHeld = 1;
		if (keyCode == KEY_NUM5) {
			keyFive = 1;
		}
		if (keyCode == -0x06) {
			softKeyLeft = 1;
		}
		if (keyCode == -0x07) {
			softKeyRight = 1;
		}
		int action = getGameAction(keyCode);
		// The centre key and 5 confirm on the menu and option screens by setting a soft key flag
		// and returning, so they never reach navigation there.
		if ((keyCode == -0x05) || (keyCode == KEY_NUM5)) {
			if (screenState == 3) {
				softKeyLeft = 1;
				return;
			}
			if (screenState == 5) {
				softKeyRight = 1;
				return;
			} else if (screenState == 6) {
				softKeyLeft = 1;
				return;
			} else if (screenState == 7) {
				softKeyRight = 1;
				return;
			} else if (screenState == 8) {
				softKeyRight = 1;
				return;
			}
		}
		// While a result is shown, -5, -6 and -7 request leaving it and return before the board is
		// touched; 5 is not included.
		if (screenState == 4) {
			if (keyCode == -0x05 || keyCode == -0x06 || keyCode == -0x07) {
				if (gameWon) {
					pendingExit = 301;
					return;
				}
				if (levelWon || levelLost) {
					pendingStop = 301;
					return;
				}
			}
		}
		if (screenState == 3) {
			// The menu wraps: stepping back from 0 gives 5 and stepping forward from 5 gives 0.
			if (action == LEFT || action == UP || keyCode == KEY_NUM2 || keyCode == KEY_NUM4) {
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = 5;
				}
			} else if (action == RIGHT || action == DOWN || keyCode == KEY_NUM8 || keyCode == KEY_NUM6) {
				menuIndex++;
				if (menuIndex > 5) {
					menuIndex = 0;
				}
			}
		} else if (screenState == 4) {
			// The cursor wraps on both axes; for example, left from column 0 goes to column 5.
			if (action == UP || keyCode == KEY_NUM2) {
				cursorRow--;
				if (cursorRow < 0) {
					cursorRow = (byte) (boardRows - 1);
				}
			} else if (action == DOWN || keyCode == KEY_NUM8) {
				cursorRow++;
				if (cursorRow >= boardRows) {
					cursorRow = 0;
				}
			} else if (action == LEFT || keyCode == KEY_NUM4) {
				cursorCol--;
				if (cursorCol < 0) {
					cursorCol = (byte) (boardCols - 1);
				}
			} else if (action == RIGHT || keyCode == KEY_NUM6) {
				cursorCol++;
				if (cursorCol >= boardCols) {
					cursorCol = 0;
				}
			}
			if (action == UP || keyCode == KEY_NUM2) {
				keyUpFlag = 1;
				keyUpAux = 1;
			} else if (action == DOWN || keyCode == KEY_NUM8) {
				keyDownFlag = 1;
				keyDownAux = 1;
			} else if (action == LEFT || keyCode == KEY_NUM4) {
				keyLeftFlag = 1;
				keyLeftAux = 1;
			} else if (action == RIGHT || keyCode == KEY_NUM6) {
				keyRightFlag = 1;
				keyRightAux = 1;
			}
			// Flips only when no selection is waiting and the cell is face down, so face-up and
			// removed cells ignore the key. Turning a card face up means storing its value in
			// cardState before recordFlip judges the selection.
			if ((keyCode == -0x05 || keyCode == KEY_NUM5)
					&& !pairPending) {
				byte flipIndex = cardValues[cursorRow * boardCols + cursorCol];
				if(cardState[cursorRow * boardCols + cursorCol] == 99){
					cardState[cursorRow * boardCols + cursorCol] = flipIndex;
					recordFlip(cursorCol, cursorRow, flipIndex);
				}				
			}
		} else if (screenState == 5) {
			// Up and down are ignored on this two-choice screen.
			if (!(action == UP || keyCode == KEY_NUM2 || action == DOWN || keyCode == KEY_NUM8)) {
				if (action == LEFT || keyCode == KEY_NUM4) {
					highlightLeft = true;
				} else if (action == RIGHT || keyCode == KEY_NUM6) {
					highlightLeft = false;
				}
			}
		} else if (screenState == 6) {
			if (action == UP || keyCode == KEY_NUM2) {
				optionRow--;
				if (optionRow < 0) {
					optionRow = 1;
				}
			} else if (action == DOWN || keyCode == KEY_NUM8) {
				optionRow++;
				if (optionRow > 1) {
					optionRow = 0;
				}
			} else if (action == LEFT || keyCode == KEY_NUM4) {
				if (optionRow == 0) {
					if (savedLevel > 0) {
						savedLevel--;
					} else {
						savedLevel = 5;
					}
				} else if (optionRow == 1) {
					// savedDifficulty is a byte and wraps between 0 and 1 in both directions.
					savedDifficulty--;
					if (savedDifficulty < 0) {
						savedDifficulty = 1;
					}
				}
			} else if (action == RIGHT || keyCode == KEY_NUM6) {
				if (optionRow == 0) {
					if (savedLevel < 5) {
						savedLevel++;
					} else {
						savedLevel = 0;
					}
				} else if (optionRow == 1) {
					savedDifficulty++;
					if (savedDifficulty > 1) {
						savedDifficulty = 0;
					}
				}
			}
		} else if (screenState == 7) {
			if (action == UP || keyCode == KEY_NUM2) {
				previousPage();
			} else if (action == DOWN || keyCode == KEY_NUM8) {
				nextPage();
			}
		} else if (screenState == 8) {
			if (action == UP || keyCode == KEY_NUM2) {
				previousPage();
			} else if (action == DOWN || keyCode == KEY_NUM8) {
				nextPage();
			}
		}
	}

	/**
	 * Any key release clears all four Aux direction flags, whichever key it was; the other flags
	 * stay latched.
	 */
	public void keyReleased(int keyCode) {
		keyUpAux = 0;
		keyDownAux = 0;
		keyLeftAux = 0;
		keyRightAux = 0;
	}

	/**
	 * Returns at the first cell that is not removed, so only a fully cleared board counts.
	 */
	public void checkWin() {
		for (int i = 0; i < totalCells; i++) {
			if (cardState[i] != 100) {
				return;
			}
		}
		// On the last level, index 5, both levelWon and gameWon become true.
		levelWon = true;
		if (levelIndex < 5) {
			levelWon = true;
			if(soundOn){
				sound.playClearSound();
			}
		} else if (levelIndex == 5) {
			gameWon = true;
			if(soundOn){
				sound.playClearSound();
			}
		}
	}

	/**
	 * Sleeps the calling thread; an interruption just ends the wait early.
	 */
	protected void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception exception) {
		}
	}

	/**
	 * Has an empty body.
	 */
	public void onIdle() {
	}

}
