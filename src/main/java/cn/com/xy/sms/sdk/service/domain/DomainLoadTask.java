/*
 * Background job for a cache miss. It splits the stored domain string for the key, and only when
 * that gives nothing asks the server for the key through a LoadCallback. It then queues a refresh
 * of all stored versions in every case.
 */
package cn.com.xy.sms.sdk.service.domain;

import cn.com.xy.sms.sdk.db.entity.DomainWhiteListManager;

final class DomainLoadTask
  implements Runnable
{
  DomainCache owner;
  private final String key;

  DomainLoadTask(DomainCache owner, String key)
  {
    this.owner = owner;
    this.key = key;
  }

  @Override
  public final void run()
  {
    this.owner.domains = DomainCache.splitToList(DomainWhiteListManager.getInstance().getDomainName(this.key));
    if (this.owner.domains.size() == 0)
      new DomainRequest().requestDomain(this.key, new LoadCallback(this, this.key));
    else
      this.owner.cache.put(this.key, this.owner.domains);
    new DomainRequest().requestRefresh();
  }
}
