// Stand-in for the Facebook SDK 3.x TokenCachingStrategy: only a parameter type here; the Session stand-in keeps its own cache.
package com.facebook;

public abstract class TokenCachingStrategy {
}
