package com.evbevex.fisheye.io;

public class StreamLineReader {
}
