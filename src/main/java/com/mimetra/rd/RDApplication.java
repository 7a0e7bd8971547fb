/*
 * Application class that inherits everything from SQVivoApplication and adds nothing.
 */
package com.mimetra.rd;

import com.sy37.vivo.SQVivoApplication;

public class RDApplication extends SQVivoApplication {
}
