/*
 * Holder for a list of strings under files, with no validation or behavior.
 */
package com.zenmetor.ubiquitous.settings;

import java.util.List;

public class FileList implements Configurable {

  public List<String> files;

}
