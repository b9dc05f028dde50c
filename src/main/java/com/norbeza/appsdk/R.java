package com.norbeza.appsdk;

public final class R {
  private R() {
  }
}
