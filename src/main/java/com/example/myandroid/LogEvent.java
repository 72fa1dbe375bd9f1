package com.example.myandroid;

/**
 * Why a cell CSV row was written; its name fills the row's source column.
 */
enum LogEvent {
    NOREASON,
    TOUCH,
    RESUME,
    PAUSE,
    DESTROY,
    SAVE,
    EXIT,
    CELLINFO,
    GPS,
    WIFI,
    NETWORK,
    BASE,
    SSI,
    DATA,
    MMAP,
}
