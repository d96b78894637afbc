// Stand-in for the analytics SDK's internals, which no registry serves: the constants style/EdgeConverter maps.
package sdk.pendo.io.style;

public enum Edge { ALL, LEFT, TOP, RIGHT, BOTTOM, START, END }
