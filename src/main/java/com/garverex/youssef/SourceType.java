/*
 * Where tracks come from; streaming is the only source.
 */
package com.garverex.youssef;

enum SourceType {
    STREAM
}
