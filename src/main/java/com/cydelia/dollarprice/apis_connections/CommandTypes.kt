package com.cydelia.dollarprice.apis_connections

/**
 * Tags a server request; its name is also the Volley tag of the request.
 */
enum class CommandTypes {
    REGISTER
}
