package co.talnotec.gfx.gl;

import android.opengl.GLES20;

import java.util.HashMap;
import java.util.Map;

import co.talnotec.rica.log.Logger;

/**
 * A linked vertex + fragment program with the locations of its registered attributes and uniforms.
 */
public class ShaderProgram {
    private int programId;
    private final Map<String, Integer> attributes = new HashMap<>();
    private final Map<String, Integer> uniforms = new HashMap<>();

    public ShaderProgram(String vertexShader, String fragmentShader) {
        int vs = compile(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fs = compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        if (vs == 0 || fs == 0) {
            GLES20.glDeleteShader(vs);
            GLES20.glDeleteShader(fs);
            return;
        }
        int id = GLES20.glCreateProgram();
        GLES20.glAttachShader(id, vs);
        GLES20.glAttachShader(id, fs);
        GLES20.glLinkProgram(id);
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        int[] status = new int[1];
        GLES20.glGetProgramiv(id, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Logger.logDevelop("link failed: " + GLES20.glGetProgramInfoLog(id));
            GLES20.glDeleteProgram(id);
            return;
        }
        programId = id;
    }

    private static int compile(int type, String source) {
        int id = GLES20.glCreateShader(type);
        GLES20.glShaderSource(id, source);
        GLES20.glCompileShader(id);
        int[] status = new int[1];
        GLES20.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Logger.logDevelop("compile failed: " + GLES20.glGetShaderInfoLog(id));
            GLES20.glDeleteShader(id);
            return 0;
        }
        return id;
    }

    public boolean isValid() { return programId != 0; }

    public void use() { GLES20.glUseProgram(programId); }

    public void registerAttribute(String name) {
        attributes.put(name, GLES20.glGetAttribLocation(programId, name));
    }

    public void registerUniform(String name) {
        uniforms.put(name, GLES20.glGetUniformLocation(programId, name));
    }

    public int getAttributeLocation(String name) {
        Integer location = attributes.get(name);
        return location != null ? location : GLES20.glGetAttribLocation(programId, name);
    }

    public int getUniformLocation(String name) {
        Integer location = uniforms.get(name);
        return location != null ? location : GLES20.glGetUniformLocation(programId, name);
    }

    public void delete() {
        if (programId != 0) GLES20.glDeleteProgram(programId);
        programId = 0;
    }

    /** Logs a pending GL error with the given tag. */
    public static void debugLog(String tag) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) Logger.logDevelop(tag + ": GL error " + error);
    }
}
