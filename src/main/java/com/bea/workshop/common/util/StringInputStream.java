package com.bea.workshop.common.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * A String stream reader.
 */
public class StringInputStream extends InputStream {
    private int _size;
    private int _index;
    private String _buf;
    /** constructor which takes a String */
    public StringInputStream(String text) {
        _size = text.length();
        _index = 0;
        _buf = text;
    }
    
    /* (non-Javadoc)
     * @see java.io.InputStream#read()
     */
    public int read() throws IOException {
      // Each call returns one char's UTF-16 code as an int. Once all characters are consumed, it
      // returns -1.
      if (_index < _size) {
        int charPos = _index++;
        return (int)_buf.charAt(charPos);
      }
      return -1;
    }

}
