package com.renvoro.timer;

/**
 * A generated class with no code, used by Hilt to aggregate the application's component tree.
 */
public final class RenvoRoTimerApp_ComponentTreeDeps {}
