/*
 * Declares a broad contract for drawable objects: setup and teardown, show and hide, update and
 * render, navigation, commit and revert, integer setters, a flag test, and raw byte reads and
 * writes. Sprite, Actor and Layer do not implement it.
 */
package game.core;

public interface Drawable
{

  void initialize();

  void reset();

  void start();

  void stop();

  void pause();

  void resume();

  void update();

  void render();

  void load();

  void unload();

  void open();

  void close();

  void show();

  void hide();

  void enter();

  void leave();

  void refresh();

  void clear();

  void flush();

  void prepare();

  void finish();

  void apply();

  void cancel();

  void confirm();

  void next();

  void previous();

  void select();

  void release();

  void restore();

  void store();

  void begin();

  void end();

  void advance();

  void rewind();

  void commit();

  void revert();

  void setMode(int value);

  void setState(int value);

  void setLevel(int value);

  boolean isSet(int value);

  /**
   * Takes a start and a length and returns a byte array, the read-side counterpart of writeBytes.
   */
  byte[] readBytes(int start, int length);

  void build();

  void destroy();

  int writeBytes(byte[] data);

  void setIndex(int value);

  void setOption(int value);

  void activate();

  void setValue(int value);

  void deactivate();

  void enable();

  void disable();

  void lock();

  void unlock();

  void notifyChange();
}
