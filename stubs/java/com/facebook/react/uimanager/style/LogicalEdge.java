// Stand-in for React Native's LogicalEdge (React Native is not among this build's libraries): the
// constants the analytics SDK's style/EdgeConverter maps to.
package com.facebook.react.uimanager.style;

public enum LogicalEdge { ALL, LEFT, TOP, RIGHT, BOTTOM, START, END }
