/*
 * Mutable holder for one server record of the domain list: its pubId, version and raw data string,
 * filled by DomainRequest.handleResponse and then handed to storage.
 */
package cn.com.xy.sms.sdk.service.domain;

public final class DomainInfo
{
  private String data;
  private String pubId;
  private String version;

  public final String getData()
  {
    return this.data;
  }

  public final String getPubId()
  {
    return this.pubId;
  }

  public final String getVersion()
  {
    return this.version;
  }

  public final void setData(String data)
  {
    this.data = data;
  }

  public final void setPubId(String pubId)
  {
    this.pubId = pubId;
  }

  public final void setVersion(String version)
  {
    this.version = version;
  }
}
