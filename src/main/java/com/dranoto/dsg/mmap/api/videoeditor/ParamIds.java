package com.dranoto.dsg.mmap.api.videoeditor;

/* Stand-in for the video engine's Java API (the native mmap_jni_vs engine is not part of this app): data type only. */
public class ParamIds {
    public enum MVVEEffects_CropParams {
        ECrop_StartPosition, ECrop_IsMagicMoments
    }

    public enum MVVEEffects_MultiMediaParams {
        EMultiMedia_RendererParam
    }

    public enum MVVEEffects_TextParams {
        EText_TextRendererParam
    }

    public enum MVVEMotionEffects_Uniform {
        EUniform_Speed
    }
}
