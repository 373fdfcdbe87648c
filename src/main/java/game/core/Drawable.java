/*
 * The screen as GameState sees it: one draw routine per screen number, the notice bar drawn over
 * most screens, and the image-group and platform services GameState asks for while loading.
 * GameCanvas (default package) implements it; GameState holds it as `display`.
 */
package game.core;

public interface Drawable
{

  // Screen draw routines, by the screen number (GameState.state) that selects them in paint().

  /** Screen -1: exit confirmation. */
  void drawExitConfirm();

  /** Screen 0: logo splash. */
  void drawLogoSplash();

  /** Screen 1: data loading percentage. */
  void drawDataLoading();

  /** Screen 2: "sound on?" prompt. */
  void drawSoundPrompt();

  /** Screen 3: title animation. */
  void drawTitleScreen();

  /** Screen 4: main menu. */
  void drawStartMenu();

  /** Screen 5: restart, wipe the save? */
  void drawRestartPrompt();

  /** Screen 6: volume 0 to 9. */
  void drawVolumeMenu();

  /** Screen 7: help pages. */
  void drawHelpMenu();

  /** Screen 8: gameplay. */
  void drawMainGame();

  /** Screen 9: about. */
  void drawCreditsScreen();

  /** Screen 10: interrupted, press 5 to return. */
  void drawBackHint();

  /** Screen 11: system menu. */
  void drawSystemMenu();

  /** Screen 12: boss-killed flash. */
  void drawBossKilledFlash();

  /** Screen 13: chapter story text. */
  void drawChapterStory();

  /** Screen 14: character menu (stats, hero cards, items, task). */
  void drawCharacterMenu();

  /** Screen 15: staff roll. */
  void drawStaffRoll();

  /** Screen 16: death / task failed. */
  void drawDeathScreen();

  /** Screen 17: picture after the staff roll. */
  void drawCenterImage();

  /** Screen 18: dialogue over the game view. */
  void drawDialogue();

  /** Screen 19: tutorial over the game view. */
  void drawTutorial();

  /** Screen 20: task reward. */
  void drawTaskReward();

  /** Screen 21: chapter select. */
  void drawChapterSelect();

  /** Screen 22: chapter minimap. */
  void drawMinimap();

  /** Screen 23: hero select. */
  void drawHeroSelect();

  /** Screen 24: weapon upgrade. */
  void drawWeaponUpgrade();

  /** Screen 25: task list. */
  void drawQuestPage();

  /** Screen 26: kung-fu. */
  void drawKungfuMenu();

  /** Screen 27: food shop. */
  void drawFoodMenu();

  /** Screen 28: buffs. */
  void drawGirlMenu();

  /** Screen 29: level-up. */
  void drawLevelPage();

  /** Screen 30: camera pans to the boss (game view redrawn). */
  void refreshFrame();

  /** Screen 31: prologue cutscene. */
  void drawPrologue();

  /** Screen 32: stage loading percentage. */
  void drawLoadingStep();

  /** Screen 33: scripted sprite scene. */
  void drawSpriteScene();

  /** Screen 34: hero card won. */
  void drawHeroCardWon();

  /** Screen 35: draws nothing. */
  void drawNothing();

  /** Screen 36: draws nothing. */
  void drawEmptyScreen();

  /** Screen 37: draws nothing. */
  void drawEmptyOverlay();

  /** Screen 49: website prompt; draws nothing. */
  void drawBlankScreen();

  /** Notice banner drawn after the screen (every screen but 18 and 19). */
  void drawNoticeBar();

  // Image groups and platform services.

  /** Loads image group n (/data/pic/NN.png) into the cache. */
  void loadImageGroup(int n);

  /** Drops image group n and collects garbage. */
  void unloadImage(int n);

  /** Drops image group n without collecting. */
  void clearImage(int n);

  /** True while image group n is not loaded. */
  boolean isImageNull(int n);

  /** Runs the garbage collector. */
  void collectGarbage();

  /** Reads the first four bytes, big-endian, as an int. */
  int readInt(byte[] array);

  /** Loads the recoloured map picture groups 15, 16, 17 and 21 for the current map. */
  void loadEarthImages(int n);

  /** Loads the distant background picture of the current map and its height offset for map n. */
  void loadEarthImage(int n);

  /** Loads cutscene picture /data/pic/z/i.png. */
  void loadZoomImage(int i);

  /** Drops the cutscene picture. */
  void clearZoomImage();

  /** Opens the game's download page through the MIDlet. */
  void openWebsite();

  /** Ends the main loop; the MIDlet then quits. */
  void stopLoop();
}
