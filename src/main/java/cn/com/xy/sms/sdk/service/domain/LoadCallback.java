/*
 * Finishes a single-key load. With a result, it splits the string into the owner's current list
 * and caches it under the key. With no result, it removes the key, so a later loadDomains starts a
 * fresh load.
 */
package cn.com.xy.sms.sdk.service.domain;

import cn.com.xy.sms.util.SdkCallBack;

final class LoadCallback
  implements SdkCallBack
{
  private final String key;
  private DomainLoadTask task;

  LoadCallback(DomainLoadTask task, String key)
  {
    this.task = task;
    this.key = key;
  }

  @Override
  public final void execute(Object... result)
  {
    if ((result != null) && (result.length > 0))
    {
      this.task.owner.domains = DomainCache.splitToList((String)result[0]);
      this.task.owner.cache.put(this.key, this.task.owner.domains);
      return;
    }
    this.task.owner.cache.remove(this.key);
  }
}
