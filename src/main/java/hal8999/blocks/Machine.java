/*
 * Declares one wide interface in which every method has a default that throws
 * UnsupportedOperationException, so an implementation overrides only the operations it supports
 * and any other call fails at run time. No default here holds state or calls another method, so
 * this interface imposes no call order or shared state of its own; each operation's behaviour and
 * meaning rest entirely with the classes that implement it.
 */
package hal8999.blocks;

import hal8999.hexedit.EditorPopupMenu;

import java.io.File;

/**
 * Nothing here reports in advance which operations an implementation supports, so callers must be
 * ready for UnsupportedOperationException from any of these methods.
 */
public interface Machine {

  default void fillPixels(int buffer[], int color) {
    throw new UnsupportedOperationException();
  }

  default void fillPixelsFlag(int buffer[], int color,
      boolean longType) {
    throw new UnsupportedOperationException();
  }

  default void exit() {
    throw new UnsupportedOperationException();
  }

  default void fillSolid(int rgb) {
    throw new UnsupportedOperationException();
  }

  default void startFrame() {
    throw new UnsupportedOperationException();
  }

  default void markDirty(int x, int y) {
    throw new UnsupportedOperationException();
  }

  default void endFrame(int color) {
    throw new UnsupportedOperationException();
  }

  default void setBackgroundColor(int rgb) {
    throw new UnsupportedOperationException();
  }

  default void setOpaqueBackground(int rgb) {
    throw new UnsupportedOperationException();
  }

  default void loadScript(File file) {
    throw new UnsupportedOperationException();
  }

  default void saveFile(File file, int pageSize, int dumpSize) {
    throw new UnsupportedOperationException();
  }

  /**
   * The argument is itself a Machine, so any implementation can be passed, including one that
   * overrides none of these methods.
   */
  default void copyFrom(Machine touchPanel) {
    throw new UnsupportedOperationException();
  }

  default void setEnabled(boolean flag) {
    throw new UnsupportedOperationException();
  }

  default int nextSample() {
    throw new UnsupportedOperationException();
  }

  default int nextLeftSample() {
    throw new UnsupportedOperationException();
  }

  default int rightSample() {
    throw new UnsupportedOperationException();
  }

  default void setRange(int position, int buttonCode) {
    throw new UnsupportedOperationException();
  }

  default String formatValue(int value) {
    throw new UnsupportedOperationException();
  }

  default String getTitle() {
    throw new UnsupportedOperationException();
  }

  default boolean isSet(int note) {
    throw new UnsupportedOperationException();
  }

  default boolean isActive(int index) {
    throw new UnsupportedOperationException();
  }

  default void setBank(int index) {
    throw new UnsupportedOperationException();
  }

  default void setChannel(int channel) {
    throw new UnsupportedOperationException();
  }

  default void clearBank() {
    throw new UnsupportedOperationException();
  }

  default boolean isMuted(int type) {
    throw new UnsupportedOperationException();
  }

  default boolean isReady() {
    throw new UnsupportedOperationException();
  }

  default String getName() {
    throw new UnsupportedOperationException();
  }

  default boolean isBusy() {
    throw new UnsupportedOperationException();
  }

  default boolean isOpen() {
    throw new UnsupportedOperationException();
  }

  default String getLabel() {
    throw new UnsupportedOperationException();
  }

  default void touch(int x, int y) {
    throw new UnsupportedOperationException();
  }

  default String touchText(int x, int y) {
    throw new UnsupportedOperationException();
  }

  default int getId() {
    throw new UnsupportedOperationException();
  }

  default void setNames(String names[]) {
    throw new UnsupportedOperationException();
  }

  default void setTrace(boolean visible) {
    throw new UnsupportedOperationException();
  }

  /**
   * 文字列を返します。
   */
  default String getText() {
    throw new UnsupportedOperationException();
  }

  default void setLocked(boolean flag) {
    throw new UnsupportedOperationException();
  }

  default boolean isLocked() {
    throw new UnsupportedOperationException();
  }

  default int findIndex(String name, int position) {
    throw new UnsupportedOperationException();
  }

  default void addBreak(int kind, int first, int last, int command) {
    throw new UnsupportedOperationException();
  }

  default void refresh() {
    throw new UnsupportedOperationException();
  }

  default void switchBus(int index) {
    throw new UnsupportedOperationException();
  }

  default int stepTraced() {
    throw new UnsupportedOperationException();
  }

  default boolean checkBreak(boolean stop) {
    throw new UnsupportedOperationException();
  }

  default int getCommand() {
    throw new UnsupportedOperationException();
  }

  default int getPosition() {
    throw new UnsupportedOperationException();
  }

  default boolean isWaiting() {
    throw new UnsupportedOperationException();
  }

  default boolean isIrqEnabled() {
    throw new UnsupportedOperationException();
  }

  default int getRegister(int index) {
    throw new UnsupportedOperationException();
  }

  default int setRegister(int index, int value) {
    throw new UnsupportedOperationException();
  }

  /**
   * The default gives no meaning to the returned int; it and the other value-returning methods
   * never return here because the default always throws.
   */
  default int appendTo(StringBuffer sb, int array[], int length, int position) {
    throw new UnsupportedOperationException();
  }

  default int indexOfString(String hex) {
    throw new UnsupportedOperationException();
  }

  default int getStep(int command) {
    throw new UnsupportedOperationException();
  }

  default int getBank(int command) {
    throw new UnsupportedOperationException();
  }

  default int[] lookupArray(String buffer, int count, int current, int height) {
    throw new UnsupportedOperationException();
  }

  default int[][] getTable() {
    throw new UnsupportedOperationException();
  }

  default String[] getNames() {
    throw new UnsupportedOperationException();
  }

  default int indexOfValue(int array[], int length) {
    throw new UnsupportedOperationException();
  }

  default boolean matchValues(int key, int array[], int length, int position) {
    throw new UnsupportedOperationException();
  }

  default int saveState(String name, int mRegisters[], int buffer, File addr,
      int position) {
    throw new UnsupportedOperationException();
  }

  default String formatArray(int array[], int length, int level, int width,
      int position) {
    throw new UnsupportedOperationException();
  }

  default int parseInto(int array[], String sb, int position) {
    throw new UnsupportedOperationException();
  }

  default void writePortA(int data) {
    throw new UnsupportedOperationException();
  }

  default int readCtrlA(int control) {
    throw new UnsupportedOperationException();
  }

  default int readPortA() {
    throw new UnsupportedOperationException();
  }

  default void writePortB(int data) {
    throw new UnsupportedOperationException();
  }

  default int readCtrlB(int control) {
    throw new UnsupportedOperationException();
  }

  /**
   * This method ties the interface to the hex editor's popup menu type; like the rest, it throws
   * unless overridden.
   */
  default void attachHandler(EditorPopupMenu h) {
    throw new UnsupportedOperationException();
  }

  default void bytesChanged(int start, int count) {
    throw new UnsupportedOperationException();
  }

  default void setValue(int count, Object value) {
    throw new UnsupportedOperationException();
  }

  default void pause() {
    throw new UnsupportedOperationException();
  }

  default void setTimeout(int count) {
    throw new UnsupportedOperationException();
  }

  default void resume() {
    throw new UnsupportedOperationException();
  }

  default void start() {
    throw new UnsupportedOperationException();
  }

  default void stop() {
    throw new UnsupportedOperationException();
  }

  default void save() {
    throw new UnsupportedOperationException();
  }

  default void setFlags(int pos) {
    throw new UnsupportedOperationException();
  }


}
