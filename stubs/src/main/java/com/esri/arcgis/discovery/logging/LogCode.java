// Stand-in for the GIS server platform: a log code, an enum constant with a message text
// whose {0}, {1}... are filled by params(...).
package com.esri.arcgis.discovery.logging;

public interface LogCode {

  /** Binds the parameters of the message. */
  LogCode params(Object... params);

  /** The message, with the bound parameters filled in. */
  String message();

  /** A code's text with its parameters bound, as params(...) hands it out. */
  final class Bound implements LogCode {
    private final String text;
    private final Object[] params;

    public Bound(String text, Object... params) {
      this.text = text;
      this.params = params == null ? new Object[0] : params;
    }

    public LogCode params(Object... more) {
      return new Bound(text, more);
    }

    public String message() {
      String m = text;
      for (int i = 0; i < params.length; i++) {
        m = m.replace("{" + i + "}", String.valueOf(params[i]));
      }
      return m;
    }
  }
}
