package com.apple.atve.luna;

 /**
  * Instances are passed to Native.registerTextToSpeech; the engine calls these by name.
  */
 public interface LunaTextToSpeechInterface {
    int androidSay(String text);
    void androidCancel();
}
