/*
 * Builds and runs a full-width menu panel of type 1 around an OptionMenu, and turns menu key codes
 * into game, demo, sound and settings actions. The constructor closes older type-1 panels, lays
 * out the OptionMenu and places it below the banner or any shown dialog. show() copies saved
 * settings into OptionMenu's static working fields, and key 15 writes the edited values back and
 * saves. handleKey is one chain of if-blocks on keyCode, and some blocks rewrite keyCode so that a
 * later block also runs in the same call. Codes that no block takes end with
 * GameScreen.instance.handleKey.
 */
package unnamed;

/**
 * Fullscreen menu panel. Wraps an OptionMenu as the root item,
 * routes menu key input and performs the selected actions.
 */
public final class MenuScreen extends Panel {

    /** Index of the info page currently shown (0 or 1). */
    public static byte menuMode;

    /** Menu type that closes the menu instead of returning to its parent. */
    public static int pendingCommand;

    /** The main OptionMenu for navigation. */
    public OptionMenu cursor;

    /** Set when the demo exit needs a second confirmation. */
    public static boolean confirmExit = false;

    /** Selects the second set of info pages. */
    private static boolean aboutPages;

    /** Label of the last versioned info page shown. */
    public static ScrollingLabel lastAlert;

    public MenuScreen(int menuType) {
        super((byte) 1, null); // type 1
        // The walk in closeByType starts and stops at this panel, which is already on the display
        // list, so only older menus are dismissed and removed.
        closeByType(1); // close previous menu screen
        // cursor must be set before show(), because the overridden show reads cursor.menuType.
        cursor = new OptionMenu(menuType);
        show();
        setTitle(cursor.getTitle());
        addItem(cursor);
        // layoutItems fills in width and height, which setBounds then needs in order to center the
        // panel.
        layoutItems(GameCanvas.panelHeight);
        if (menuType == 120) {
            // leave room for the banner at the top
            int h = GameCanvas.padding + Graphics.imageHeight(1863);
            // setBounds centers the panel in the band from h down to padding plus panelHeight.
            // With padding 10 and a banner image 50 high, h is 60.
            setBounds(0, h, 240, GameCanvas.padding + GameCanvas.panelHeight - h);
        } else {
            /* Place below a shown dialog to avoid overlap */
            Widget dialog;
            if ((dialog = findActiveDialog()) != null && dialog.state == 1) {
                // The bottom edge of the shown type 2 or 6 dialog becomes the top of the band this
                // menu is centered in.
                int top = dialog.posY + dialog.height;
                setBounds(0, top, 240, GameCanvas.padding + GameCanvas.panelHeight - top);
            } else {
                setBounds(0, GameCanvas.padding, 240, GameCanvas.panelHeight);
            }
        }
        if (menuType == 72) {
            // The room theme menu's item ids start at 81, so saved wallpaper 2 selects item 83.
            cursor.selectById(81 + GameScreen.bonusC);
        }
    }

    /**
     * Also runs again from handleKey after a child dialog answers. That reopens this panel, which
     * was dismissed without removal, and reloads the working copies.
     */
    public final void show() {
        super.show();
        if (cursor.menuType == 97) {
            OptionMenu.spriteIndex = GameScreen.setPlacementKind(-1);
        }
        if (cursor.menuType == 50) {
            ShopItem.open((byte) 2);
            OptionMenu.name = Sprite.savedName;
            OptionMenu.nibbles = Sprite.savedNibbles;
            OptionMenu.lookIcon = Sprite.savedIcon;
        }
        if (cursor.menuType == 124) {
            ShopItem.open((byte) 6);
        }
        if (cursor.menuType == 73 || cursor.menuType == 75) {
            // Menus 73 and 75 both load all three saved values, so either menu can be cancelled
            // without touching GameScreen.
            OptionMenu.wallpaperIndex = GameScreen.bonusC;
            OptionMenu.colorA = GameScreen.bonusA;
            OptionMenu.colorB = GameScreen.bonusB;
        }
        if (cursor.menuType == 95) {
            OptionMenu.itemListIndex = 0;
        }
    }

    /** Closes the widgets of types 2 and 6. */
    private void closeDialogs() {
        closeByType(2);
        closeByType(6);
    }

    /**
     * For menu 124, closing the panel also closes the widgets of types 2 and 6.
     */
    public final void dismiss(boolean removeWhenClosed) {
        super.dismiss(removeWhenClosed);
        if (cursor.menuType == 124) {
            closeDialogs();
        }
    }

    // --- Paint ---

    /** Paints the menu, with a full-screen banner for menu type 120. */
    public final void paint(Graphics g) {
        if (cursor.menuType == 120) {
            // The banner height grows with the open animation: offset 20 of height 80 with a
            // 60-pixel band gives 15. Multiplying before dividing keeps the integer result from
            // dropping to zero.
            int h = (GameCanvas.padding + Graphics.imageHeight(1863)) * offset / height;
            DrawUtil.resetClip(g);
            g.drawImage(1863, 120, h, 33); // banner
        }
        // hidden is cleared each frame, so Panel.paint always draws the frame behind this menu.
        hidden = false; // always draw the frame
        super.paint(g);
    }

    /** Sends the key mask for the current menu while shown. */
    public final boolean applyKeyMask() {
        // A closed menu returns false, so applyTopKeyMask goes on to older widgets.
        if (state == 0) {

            return false;
        }
        int f;
        if (cursor.menuType == 120) {
            f = 68;
        } else if (cursor.menuType == 97 || cursor.menuType == 53 || cursor.menuType == 52 || cursor.menuType == 73 || cursor.menuType == 75 || cursor.menuType == 72) {
            f = 32770;
        } else {
            f = 36;
        }
        // A selected item of type 33 or 34 overrides the mask chosen by menu type.
        if (cursor.getSelectedType() == 33 || cursor.getSelectedType() == 34) {
            f = 0x1000020;
        }
        sendKey(f);
        return true;
    }

    /** Routes menu key input and performs the selected action. */
    public final boolean handleKey(int keyCode) {
        // When this menu is not shown, only codes with bits in 0xff00 get through, such as 1283 or
        // 4355. Plain codes return false and reach older widgets.
        if (!isShown() && (keyCode & 0xff00) == 0) {

            return false;
        }
        if (keyCode == 15) { // apply settings
            if (cursor.menuType == 97) {
                GameScreen.setPlacementKind(OptionMenu.spriteIndex);
            }
            if (cursor.menuType == 53) {
                Sprite.savedNibbles = OptionMenu.nibbles;
            }
            if (cursor.menuType == 52) {
                Sprite.savedIcon = OptionMenu.lookIcon;
            }
            if (cursor.menuType == 73) {
                GameScreen.bonusA = OptionMenu.colorA;
                GameScreen.bonusB = OptionMenu.colorB;
                OptionMenu.colorA = -1;
            }
            if (cursor.menuType == 75) {
                GameScreen.bonusC = OptionMenu.wallpaperIndex;
                OptionMenu.wallpaperIndex = -1;
            }
            if (cursor.menuType == 72) { // room theme
                GameScreen.bonusC = (byte) (cursor.getSelectedType() - 81);
                GameScreen.bonusA = GameScreen.bonusC;
                GameScreen.bonusB = GameScreen.bonusC;
            }
            // Turning the code into 5 lets the back block below close the menu in the same call
            // once the values are saved.
            keyCode = 5; // continue as key 5
            GameScreen.saveLevel();
            GameScreen.saveGame();
        }
        // --- Back/Done: close menu ---
        if (keyCode == 5 || keyCode == 1) {
            OptionMenu.wallpaperIndex = -1;
            if (cursor.menuType == 50) {
                closeDialogs();
            }
            // Back on menu 120 becomes code 6, which opens the plain dialog further down.
            if (cursor.menuType == 120) {
                keyCode = 6;
            } else
            if (cursor.menuType != 121 && cursor.menuType != 123 && cursor.menuType != 124 && cursor.menuType != 125 && cursor.menuType != 126) {
                // When the menu matches pendingCommand, the panel closes outright and clears the
                // pending sprite, instead of reopening its parent.
                if (cursor.menuType == pendingCommand) {
                    Sprite.pendingSprite = null;
                    pendingCommand = 0;
                    dismiss(true);
                } else { // back to parent
                    // The new parent menu's constructor closes this one through closeByType(1), so
                    // no dismiss is needed here.
                    MenuScreen m = new MenuScreen(cursor.parentMenu);
                    // In the parent menu, the entry whose id equals this menu's type gets the
                    // focus.
                    m.cursor.selectById(cursor.menuType); // select current item
                }
                return true;
            } else {
                keyCode = 36;
            }
        }
        if (keyCode == 2 || keyCode == 24) { // select
            // A negative selected type means a submenu; the size check stops menu 95 from opening
            // with no items.
            if (Math.abs(keyCode = cursor.getSelectedType()) == 50) {
                // Because of abs, both the submenu link (-50) and a plain item 50 reset Sprite.
                Sprite.reset();
            }

            // negative type opens a submenu
            if (keyCode < 0) {
                if ((-keyCode) == 95 && GameScreen.itemList.size() == 0) { // no items
                    MenuItem.createSimple(Strings.get(382), Strings.get(383));
                    dismiss(false);
                } else {
                    new MenuScreen(-keyCode);
                }
                return true;
            }

            if (keyCode == 33 || keyCode == 34) {
                // With mask 2, Panel.handlePress sends command 110 if arrows are shown. Otherwise
                // it lets the items take the input.
                GameCanvas.keyMask = 2;
                return handlePress();
            }

            // Items that stay within this menu
            if (keyCode == 60 || keyCode == 58 || keyCode == 59 || keyCode == 76 || keyCode == 77 || keyCode == 74 || keyCode == 78) {
                // Returning here leaves the menu open with no further action.
                return true;
            }
        }

        // Every remaining code first hides this panel without removing it. Blocks such as 4356,
        // 1284 or 512 call show() later to bring it back.
        dismiss(false);
        if (keyCode == 99) {
            // The item at the index that OptionMenu keeps is assigned, and the menu is then marked
            // for removal.
            GameScreen.assignSprite((Sprite) GameScreen.itemList.getAt(OptionMenu.itemListIndex));
            dismiss(true);
        }

        // --- Demo actions ---

        if (keyCode == 100) {
            DemoManager.openDemo();
        }

        if (keyCode == 101) {
            DemoManager.openUpsell();
        }

        if (keyCode == 102) {
            DemoManager.showLimitReached();
            confirmExit = true;
        }

        if (keyCode == 4355) {
            if (!DemoManager.usePlayLimit) {
                DemoManager.startTiming(); // start timer
            }
            GameScreen.resetGameState();
            Sprite.reset();
            // Continuing as 30 runs the resume block below in the same call.
            keyCode = 30;
        }
        if (keyCode == 4356) {
            show();
        }

        if (keyCode == 4621) {
            DemoManager.demoOver = false;
            DemoManager.openDemo();
        }

        if (keyCode == 4616) {
            show();
        }

        // With the demo on, 4616 clears confirmExit, so the 1539 block goes to the title and sets
        // confirmExit again instead of ending the demo.
        if (keyCode == 4616) {
            DemoManager.demoOver = false;
            keyCode = 1539; // continue as exit
            MenuScreen.confirmExit = false;
        }

        // --- Submenu actions ---

        if (keyCode == 6) {
            MenuItem.createPlain(Strings.get(6), Strings.get(81), 1280);
        }

        if (keyCode == 1284) {
            show();
        }

        if (keyCode == 1283) {
            GameCanvas.quit();
        }

        if (keyCode == 1027) {
            // 1027 turns sound on first and then does the same as 1028.
            GameCanvas.soundEnabled = true;
            GameCanvas.applySound();
            SplashScreen rr;
            // Type 5 is the splash widget. It starts only if one is still on the display list.
            if ((rr = (SplashScreen) GameCanvas.display.find(5)) != null) {
                rr.start();
            }
        }

        if (keyCode == 1028) {
            GameCanvas.applySound();
            SplashScreen rr;
            if ((rr = (SplashScreen) GameCanvas.display.find(5)) != null) {
                rr.start();
            }
        }

        // resume game
        if (keyCode == 30) {
            // Resuming removes this menu and the dialogs, continues the game and shows the game
            // screen again.
            dismiss(true);
            closeDialogs();
            GameScreen.continueGame();
            GameCanvas.dropExpired();
            GameScreen.instance.show();
        }

        if (keyCode == 36) {
            DemoManager.timerHalted = false;
            dismiss(true);
        }

        if (keyCode == 7) {
            MenuItem.createPlain(Strings.get(6), Strings.get(82), 1536);
        }

        // quit to the title
        if (keyCode == 1539) {
            if (DemoManager.demoEnabled) {
                // The first 1539 in demo mode sets confirmExit and still goes to the title. A
                // second one, while confirmExit is still set, ends the demo and returns.
                if (MenuScreen.confirmExit) {
                    DemoManager.endDemo();
                    return true;
                }
                MenuScreen.confirmExit = true;
            }
            dismiss(true);
            closeByType(3); // no dialog of the game stays behind the title
            GameScreen.saveAndClose();
            GameScreen.enterScreen(0, true);
            // A new title menu 120 is built. Its constructor closes any other type-1 menus left.
            new MenuScreen(120);
            GameCanvas.playSound(0);
        }

        if (keyCode == 1540) {
            show();
        }

        // info pages
        if (keyCode == 32) {
            // Codes 32 and 31 pick the page set and start at page 0.
            menuMode = 0x00;
            aboutPages = false;
            toggleMode(0);
        }

        if (keyCode == 623) {
            // 623 steps back and 622 steps forward through the two pages.
            toggleMode(-1);
        }

        if (keyCode == 622) {
            toggleMode(1);
        }

        if (keyCode == 512) {
            show();
        }

        if (keyCode == 31) {
            menuMode = 0x00;
            aboutPages = true;
            toggleMode(0);
        }

        if (keyCode == 35) {
            MenuItem.createPlain(cursor.getSelectedLabel(), Strings.get(83), 2304);
        }

        if (keyCode == 2307) {
            GameScreen.resetGameState();
            MenuItem.createSimple(cursor.getSelectedLabel(), Strings.get(85));
        }

        if (keyCode == 2308) {
            show();
        }

        if (keyCode == 51) {
            // The text field holds up to 10 characters and starts from the saved name. Code 2063
            // later stores the typed value.
            MenuItem.createTextField(cursor.getSelectedLabel(), Strings.get(94), 2048, 10, Sprite.savedName, false);
        }

        if (keyCode == 2063) {
            Sprite.savedName = MenuItem.textFieldValue;
            show();
        }

        if (keyCode == 2049) {
            show();
        }

        // All of these codes show the same simple message.
        if (keyCode == 42 || keyCode == 43 || keyCode == 44 || keyCode == 45 || keyCode == 38 || keyCode == 39 || keyCode == 12 || keyCode == 40 || keyCode == 41 || keyCode == 68) {
            MenuItem.createSimple(Strings.get(374), Strings.get(384));
        }

        // Forward to GameScreen for remaining keys
        if (GameScreen.instance != null && GameScreen.instance.handleKey(keyCode)) {
            DemoManager.timerHalted = false;
            closeDialogs();
            dismiss(true);
            GameCanvas.flushDeferred();
        }
        // true is returned for every code that gets past the first check, so dispatchKey stops at
        // this menu.
        return true;
    }

    // --- Static helpers ---

    /** Shows the next or previous of the two info pages. */
    private static void toggleMode(int direction) {
        // The version string is passed as a format argument only for page 90.
        String[] c = {GameCanvas.getProperty("MIDlet-Version")};
        // Adding 2 keeps the result non-negative. Page 0 with direction -1 gives (0+2-1)%2 = 1,
        // and page 1 with +1 gives 0.
        menuMode = (byte) ((menuMode + 2 + direction) % 2);
        // The normal set uses pages 88 and 89, and the about set uses 90 and 91.
        int h = (MenuScreen.aboutPages ? 90 : 88) + menuMode;
        String m;
        if (h == 90) {
            m = Strings.get(h, c);
        } else {
            m = Strings.get(h);
        }
        if (h == 89) {
            m += "\n" + Strings.get(92);
        }
        // The title index follows the page the same way: 27 or 28 for the normal set, 29 or 30 for
        // the about set.
        MenuItem f = MenuItem.createSimpleAlt(Strings.get((MenuScreen.aboutPages ? 29 : 27) + MenuScreen.menuMode), m);
        f.showArrows = true;
        if (h == 90) {
            // Only page 90 keeps its label in lastAlert.
            MenuScreen.lastAlert = f.label;
        }
        GameCanvas.dropExpired();
    }

}
