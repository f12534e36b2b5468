/*
 * Plain holder for one page of BlockStatus entries, with the total, filtered and page counts, the
 * page position and the keywords. It computes nothing itself.
 */
package com.zenmetor.ubiquitous.settings;

import java.util.List;

public class IpAddressPage implements Configurable {

  public List<BlockStatus> ipAddresses;

  public long allIpAddressesCount;

  public long filteredIpAddressesCount;

  public long pageCount;

  public int pageSize;

  public long currentPage;

  public String keywords;

}
