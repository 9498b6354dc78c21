/*
 * Declares the hook that injects dependencies into a MyFragment.
 */
package com.renvoro.timer.ui.main;

public interface MyFragment_GeneratedInjector {
  void injectMyFragment(MyFragment myFragment);
}
