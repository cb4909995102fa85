// Stand-in for the event tracker's error codes (com.almevia.mes.protos).
package com.almevia.mes.protos

enum class ErrorCode { ERROR_CODE_SUCCESS, ERROR_CODE_NO_FILL }
