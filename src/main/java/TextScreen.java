/**
 * Sets up a name-entry screen around a TextField2 and routes keys through it. The constructor
 * copies a staged style into the field, 8 chars max, and prefills it from ScoreStore.playerName
 * when that is non-empty. handleCommand offers each key to the field first; of the keys passed on,
 * -8 and -7 leave without storing a score, and -6 and -5 submit the trimmed name through
 * game.insertScore when it is not blank. Both exits fold level 4 back to 3, set menu state by
 * finalCutsceneSeen, switch screenState to 5 and restart the music when enabled.
 */
public final class TextScreen {

    public GameScreenCanvas game;
    public TextField2 field;

    public TextScreen(GameScreenCanvas inGame) {

        game = inGame;

        field = new TextField2(inGame);

        TextStyle s = new TextStyle();

        // Centered in a 240 by 320 area: x = (240 - 220) / 2 = 10 and y = (320 - 20) / 2 = 150.
        s.rect.width = 220;
        s.rect.x = (240 - s.rect.width) / 2;

        s.rect.height = 20;
        s.rect.y = (320 - s.rect.height) / 2;

        s.maxLength = 8;
        s.backgroundColor = 0x65ABCD;
        s.textColor = 0x65ABCD;
        s.flags = 0;

        // Replaces the 0x65ABCD set above, so the field gets a white background.
        s.backgroundColor = 0xFFFFFF;
        // The same Bounds object is shared, not copied.
        field.style.rect = s.rect;
        field.style.backgroundColor = s.backgroundColor;
        field.style.flags = s.flags;
        field.style.textColor = s.textColor;
        field.style.maxLength = s.maxLength;
        String str = new String(ScoreStore.playerName);
        if (str.length() != 0) {
            field.setText(ScoreStore.playerName.toCharArray());
        }
    }

    public final void handleCommand(int command) {
        // Only keys the field returns false for reach the switch.
        if (field.handleKey(command)) {
            return;
        }
        switch (command) {
            // -8 gets here only when the field has nothing to delete: cursor at 0 and no pending
            // char.
            case -8:
            case -7:
                // After the final cutscene, unlockedLevel becomes 3, the flag is cleared and
                // saving is enabled; otherwise saving is disabled. The branch also picks the menu
                // selection.
                if (!game.gameWorld.finalCutsceneSeen) {
                    GameMidlet.canSave = false;
                    game.selectionOffset = 1;
                    game.menuSelection[0] = 0;
                } else {
                    GameMidlet.unlockedLevel = 3;
                    game.gameWorld.finalCutsceneSeen = false;
                    GameMidlet.canSave = true;
                    game.selectionOffset = 0;
                    game.menuSelection[0] = 1;
                }
                game.menuScrollOffset = 0;
                if (GameMidlet.gameLevel == 4) {
                    GameMidlet.gameLevel = 3;
                }
                if (GameMidlet.unlockedLevel == 4) {
                    GameMidlet.unlockedLevel = 3;
                }
                game.screenState = 5;
                game.loadScreenImages((byte) 5);
                if (MusicPlayer.enabled) {
                    game.soundPlayer.playTrack(0);
                    game.soundPlayer.resume((byte) 0);
                }
                return;
            case -6:
            case -5:
                String str = new String(field.text);
                // The buffer's zero padding is trimmed as whitespace, since trim removes chars up
                // to U+0020, so an empty field gives length 0 and the key is ignored.
                if (str.trim().length() == 0) {
                    return;
                }
                if (GameMidlet.gameLevel == 4) {
                    GameMidlet.gameLevel = 3;
                }
                if (GameMidlet.unlockedLevel == 4) {
                    GameMidlet.unlockedLevel = 3;
                }
                // Trimming strips the padding, so only the typed name is inserted.
                game.insertScore(new String(field.text).trim());

                if (!game.gameWorld.finalCutsceneSeen) {
                    GameMidlet.canSave = false;
                    game.selectionOffset = 1;
                    game.menuSelection[0] = 0;
                } else {
                    GameMidlet.unlockedLevel = 3;
                    game.gameWorld.finalCutsceneSeen = false;
                    GameMidlet.canSave = true;
                    game.selectionOffset = 0;
                    game.menuSelection[0] = 1;
                }
                game.menuScrollOffset = 0;
                game.screenState = 5;
                game.loadScreenImages((byte) 5);
                if (MusicPlayer.enabled) {
                    game.soundPlayer.playTrack(0);
                    game.soundPlayer.resume((byte) 0);
                }
                break;
            default:
                return;
        }

    }
}
