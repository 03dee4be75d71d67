// Stand-in for the JSONObject of the Java ME JSON library, which no registry serves.
// It keeps only what this library calls and hands the work on to org.json.
package org.json.me;

public class JSONObject extends org.json.JSONObject {
}
