package com.evbevex.fisheye.util;

import com.evbevex.fisheye.logging.Logs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.FileNameMap;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Maps an extension to a mime type. If an extension appears on several lines, the last line read
 * wins.
 */
public class CustomFileNameMap implements FileNameMap {
    private final Map mMapping = new HashMap();

/**
   * Create a filename map to parse the contents of an Apache httpd format
* mime.types file
   * @param file - the mime types file to parse
* @throws java.io.IOException if the file cannot be read.
*/
  public CustomFileNameMap(File file) throws IOException {
    // Lines are trimmed before the check, so indented comments and whitespace-only lines are
    // skipped. The reader is closed even if parsing throws.
    BufferedReader in = new BufferedReader(new FileReader(file));
    try {
      String line;
      while((line = in.readLine()) != null) {
        line = line.trim();
        if (line.startsWith("#") || line.length() == 0)
          continue;
        parseLine(line);
      }
    } finally {
      in.close();
    }
  }

  private void parseLine(String line) {
    // The first token is the type and each following token is an extension. A line holding only a
    // type adds nothing.
    StringTokenizer tok = new StringTokenizer(line);
    if (tok.hasMoreTokens()) {
      String mimetype = tok.nextToken();
      while (tok.hasMoreTokens()) {
        String ext = tok.nextToken();
        mMapping.put(ext, mimetype);
      }
    } else {
      Logs.APP_LOG.warn("not a valid line in mime type file:" + line);
    }
  }

  public String getContentTypeFor(String fileName) {
    // The extension is the text after the last dot, so "a.tar.gz" looks up "gz". The lookup is
    // case-sensitive.
    int idx = fileName.lastIndexOf('.');
    if (idx == -1)
      return null;
    // An empty file name has no dot, so it has already returned null above.
    if (fileName.length() == idx)
      return null;
    String ext = fileName.substring(idx+1);
    String type = (String) mMapping.get(ext);
    return type;
  }

}
