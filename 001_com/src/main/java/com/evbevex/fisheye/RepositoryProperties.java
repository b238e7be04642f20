package com.evbevex.fisheye;

public class RepositoryProperties {
}
