package com.lanvetix.speakeronnx

import expo.modules.kotlin.exception.CodedException

/**
 * Error raised for speaker ONNX inference failures, as a CodedException so
 * the React Native side gets the code `ERR_SPEAKER_ONNX`.
 */
class SpeakerOnnxException(message: String) :
    CodedException(
        "ERR_SPEAKER_ONNX",
        "Speaker ONNX inference failed: $message",
        null
    )
