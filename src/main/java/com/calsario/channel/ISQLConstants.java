package com.calsario.channel;

/**
 * Marks the holder of the SDK's table and column names (Constants, with its EventTable and
 * FileDataTable).
 */
interface ISQLConstants {
}
