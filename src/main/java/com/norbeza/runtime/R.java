package com.norbeza.runtime;

public final class R {
  private R() {}
}
