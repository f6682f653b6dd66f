package unnamed;

/**
 * Menu panel holding a label, a text field or a shop item.
 */
public final class MenuItem extends Panel {

	public int action;
	private int flags;
	public ScrollingLabel label;
	public TextField textField;
	public ShopItem icon;

	public static String textFieldValue;

	public static MenuItem createTextField(String aTitle, String aPrompt, int actionFlags, int maxChars, String initialValue, boolean filterNumbers) {
		final MenuItem tc = new MenuItem(aTitle);
		tc.textField = new TextField(initialValue, maxChars, filterNumbers);
		tc.addItem(tc.textField);

		// Text fields always use the fixed key mask 32770, whatever actionFlags holds.
		tc.setup(actionFlags, 32770);
		return tc;
	}

	public static MenuItem createLabel(String title, String label, int action, int keymask, Sprite icon) {
		final MenuItem tc = new MenuItem(title);
		if (icon != null) {
			tc.addItem(new ShopItem(icon));
		}
		tc.addItem(tc.label = new ScrollingLabel(label, 4 * 48, 1, (byte) 1));

		tc.setup(action, keymask);
		return tc;
	}

	public static MenuItem createPlain(String title, String text, int action) {
		return createLabel(title, text, action, 24, null);
	}

	public static MenuItem createWide(String title, String text, int action) {
		return createLabel(title, text, action, 8448, null);
	}

	/**
	 * Label with an icon; the text is chosen from the icon's image id.
	 * @param icon icon sprite
	 */
	public static MenuItem createIcon(String aTitle, Sprite icon) {
		int strIndex;
		// Ids below 70 map linearly into the string table (id 31 gives 199, id 40 gives 208). Ids
		// below 31 would index below 199.
		if (icon.key >= 70) {
			if (icon.key == 94) {
				strIndex = GameScreen.isUnlocked(85) ? 195 : 194;
			} else {
				strIndex = GameScreen.lookupCode(icon.key, 2);
			}
		} else {
			strIndex = 199 + (icon.key - 31);
		}
		return createLabel(aTitle, Strings.get(strIndex), 512, 1, icon);
	}

	public static MenuItem createSpacer() {
		final MenuItem tc = new MenuItem(null);
		tc.icon = new ShopItem((byte) 8);
		tc.addItem(tc.icon);

		tc.setup(3840, 1);
		// Side effect: building a spacer also plays sound 1.
		GameCanvas.playSound(1);
		return tc;
	}

	public static MenuItem createSimple(String action, String label) {
		return createLabel(action, label, 512, 1, null);
	}

	public static MenuItem createSimpleAlt(String action, String label) {
		return createLabel(action, label, 512, 1, null);
	}

	private MenuItem(String t) {
		super((byte) 3, t);
		hidden = false;
	}

	// setup layout: place on screen, set keymask
	private void setup(int action, int keyMask) {
		this.action = action;
		this.flags = keyMask;
		// Layout must run first so the item's size is known before bounds are set.
		this.layoutItems(GameCanvas.panelHeight);
		final Widget active = findActiveDialog();
		// While an active dialog is shown (state 1), this panel is placed below the dialog's
		// current slide position instead of at the view top.
		if (active != null && active.state == 1) {
			this.setBounds(0, active.height + active.posY, 240, GameCanvas.padding + GameCanvas.panelHeight - active.posY - active.height);
		} else {
			this.setBounds(0, GameCanvas.padding, 240, GameCanvas.panelHeight);
		}
		this.state = 1;
		this.offset = 0;
		this.applyKeyMask();
		// set flag that UI is busy
		displayBlocked = true;
	}

	public final boolean handleKey(int key) {
		if (!isShown()) {
			return false;
		}
		if (key == 0) {
			MenuScreen.menuMode = 0;
			if (icon != null && icon.collect()) {
				return false;
			}
		}

		// key 5 is replaced by the lowest allowed key bit
		if (key == 5) {
			// Only the mask bits kept by 0xfe0601f2 are considered. If none of those are set, the
			// full key mask is used instead.
			int mask = this.flags & 0xfe0601f2;
			if (mask == 0) {
				mask = this.flags;
			}
			key = DrawUtil.lowestBitIndex(mask);
		}
		// keep the text field's value
		if (textField != null && key == 15) {
			// The value is stored statically before the action is posted, so the handler can read
			// it after this item closes.
			textFieldValue = textField.getText();
		}
		if (action == 4608 && key == 13) {
			GameCanvas.dropExpired();
		}
		// Both answers are handled by a menu screen, and in play there may be none left.
		if (action == 4608 && (key == 8 || key == 13)) {
			new MenuScreen(121);
		}

		// The item is marked closed before posting action plus key. The action is then reset to
		// 256, so a repeat key press does not post the original action again.
		state = 0;
		GameCanvas.tryCommand(action + key);
		this.action = 256;
		GameCanvas.flushDeferred();
		GameCanvas.requestRedraw();
		return true;
	}

	public final void update() {
		super.update();
		// Child items only tick once sliding has finished.
		if (this.offset == height) {
			for (Base item = this.firstItem; item != null; item = item.next) {
				item.tick();
			}
		}
	}

	public final boolean applyKeyMask() {
		if (state == 0) {
			return false;
		}
		sendKey(flags);
		return true;
	}

}
