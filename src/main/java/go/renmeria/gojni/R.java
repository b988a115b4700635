package go.renmeria.gojni;

public final class R {
  private R() {}
}
