// Stand-in for the GIS server platform: a user account of the built-in user store.
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

public class User {
  private final String username;
  private String password;
  private String fullname;
  private String email;
  private String description;
  private String secretQuestion;
  private String secretAnswer;
  private boolean disabled;

  public User(String username) {
    this.username = username;
  }

  public User(String username, String password) {
    this(username);
    this.password = password;
  }

  public String getUsername() {
    return username;
  }

  /** The password as given, or its hash once a store holds the user. */
  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setFullname(String fullname) {
    this.fullname = fullname;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setSecretQuestion(String secretQuestion) {
    this.secretQuestion = secretQuestion;
  }

  public void setSecretAnswer(String secretAnswer) {
    this.secretAnswer = secretAnswer;
  }

  public boolean isDisabled() {
    return disabled;
  }

  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
  }

  /** The account without its secrets (password, secret answer). */
  public JSONObject toJSON() {
    JSONObject o = new JSONObject();
    o.put("username", username).put("fullname", fullname).put("email", email)
        .put("description", description).put("secretQuestion", secretQuestion).put("disabled", disabled);
    return o;
  }

  /** Reads an account; the password and secret answer only when withSecrets. */
  public static User fromJSONString(String json, boolean withSecrets) {
    JSONObject o = new JSONObject(json);
    User u = new User(o.getString("username"), withSecrets ? o.optString("password", null) : null);
    u.fullname = o.optString("fullname", null);
    u.email = o.optString("email", null);
    u.description = o.optString("description", null);
    u.secretQuestion = o.optString("secretQuestion", null);
    u.secretAnswer = withSecrets ? o.optString("secretAnswer", null) : null;
    u.disabled = o.optBoolean("disabled");
    return u;
  }
}
