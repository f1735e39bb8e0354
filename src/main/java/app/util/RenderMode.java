package app.util;

public enum RenderMode {
    NORMAL
}
