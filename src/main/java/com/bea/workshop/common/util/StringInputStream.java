package com.bea.workshop.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A String stream reader.
 */
public class StringInputStream extends InputStream {
    private int _size;
    private int _index;
    private byte[] _buf;
    /** constructor which takes a String */
    public StringInputStream(String text) {
        _buf = text.getBytes(StandardCharsets.UTF_8);
        _size = _buf.length;
        _index = 0;
    }
    
    /* (non-Javadoc)
     * @see java.io.InputStream#read()
     */
    public int read() throws IOException {
      // Each call returns the next byte of the text's UTF-8 encoding, from 0 to 255. Once all bytes
      // are consumed, it returns -1.
      if (_index < _size) {
        return _buf[_index++] & 0xFF;
      }
      return -1;
    }

}
