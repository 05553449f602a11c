/*
 * Static GLES 2 helpers for code that already has a current context on its thread: draining the
 * error queue, building a program from two shader sources, and setting texture parameters.
 */
package com.dranoto.modelviewer.engine.render;

import android.opengl.GLES20;

import com.dranoto.modelviewer.engine.utils.Log;

public class GLUtils {
    private static final String TAG = GLUtils.class.getSimpleName();

    private GLUtils() {
    }

    /** Logs every pending GL error after op. */
    public static void checkGlError(String op) {
        int error;
        // Loops because glGetError returns and clears one error flag per call, and several may be
        // set.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.w(TAG, op + ": glError " + error);
        }
    }

    /** Compiles and links the two shaders; 0 when either fails. */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            // A program that fails to link is logged, deleted and reported as 0.
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Log.w(TAG, "createProgram: " + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        // Deleting attached shaders only marks them; GL frees them when the program is deleted, so
        // the linked program keeps working.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            // Compile errors are logged from the shader's info log and give 0, which createProgram
            // checks.
            if (compiled[0] == 0) {
                Log.w(TAG, "loadShader: " + GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

    /** Linear filtering and edge clamping for the bound 2D texture. */
    public static void initTexParams() {
        // GLES 2 needs clamp-to-edge wrapping and a non-mipmap minification filter before a
        // texture whose sides are not powers of two can be used.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }
}
