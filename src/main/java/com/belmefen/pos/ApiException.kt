package com.belmefen.pos

/** 接口错误。code: -1=网络失败, 0=成功（不会抛）, 其它=业务错误码 */
class ApiException(val code: Int, message: String) : Exception(message)
