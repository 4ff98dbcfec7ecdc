package hal8999.blocks;

import hal8999.hexedit.EditorPopupMenu;

import java.io.File;

public interface Machine {

  void fillPixels(int buffer[], int length);

  void fillPixelsFlag(int buffer[], int length,
      boolean longType);

  void exit();

  void setLevel(int value);

  void reset2();

  void setPair(int position, int count);

  void setMode(int position);

  void setSpeed(int value);

  void setVolume(int value);

  void loadScript(File file);

  void saveFile(File file, int pageSize, int dumpSize);

  void copyFrom(Machine file);

  void setEnabled(boolean flag);

  int getVolume();

  int getSpeed();

  int getLevel();

  void setRange(int position, int buttonCode);

  String formatValue(int value);

  String getTitle();

  boolean isSet(int note);

  boolean isActive(int index);

  void setBank(int index);

  void setChannel(int channel);

  void clearBank();

  boolean isMuted(int type);

  boolean isReady();

  String getName();

  boolean isBusy();

  boolean isOpen();

  String getLabel();

  void setTone(int position, int buttonCode);

  String formatTone(int position, int count);

  int getId();

  void setNames(String names[]);

  void setVisible2(boolean visible);

  /**
   * 文字列を返します。
   */
  String getText();

  void setLocked(boolean flag);

  boolean isLocked();

  int findIndex(String name, int position);

  void setRect(int position, int count, int width, int length);

  void refresh();

  void setCursor2(int index);

  int getCursor();

  boolean setFlag(boolean flag);

  int getCommand();

  int getPosition();

  boolean isDirty();

  boolean isEmpty();

  int getCount(int command);

  int getAt(int position, int count);

  int appendTo(StringBuffer sb, int array[], int length, int position);

  int indexOfString(String hex);

  int getStep(int command);

  int getBank(int command);

  int[] lookupArray(String buffer, int count, int current, int height);

  int[][] getTable();

  String[] getNames();

  int indexOfValue(int array[], int length);

  boolean matchValues(int key, int array[], int length, int position);

  int saveState(String name, int mRegisters[], int buffer, File addr,
      int position);

  String formatArray(int array[], int length, int level, int width,
      int position);

  int parseInto(int array[], String sb, int position);

  void setDepth(int count);

  int getDepth(int position);

  int getWidth();

  void setWidth(int count);

  int getHeight(int position);

  void attachHandler(EditorPopupMenu h);

  void setSize2(int length, int count);

  void setValue(int count, Object value);

  void pause();

  void setTimeout(int count);

  void resume();

  void start();

  void stop();

  void save();

  void setFlags(int pos);


}
