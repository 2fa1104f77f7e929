/*
 * Source URLs to try for a recording, in order, before the job's stored candidates: the main URL
 * itself.
 */
package sources

object SourceUrls {
  @JvmStatic
  fun sourceCandidateUrls(url: String): List<String> = listOf(url)
}
