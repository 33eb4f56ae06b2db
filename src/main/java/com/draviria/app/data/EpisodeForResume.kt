package com.draviria.app.data

import com.draviria.app.player.PlayableItem
import com.draviria.app.portal.PortalItem

import java.util.concurrent.CancellationException

/**
 * Строит PlayableItem эпизода для возобновления просмотра по ключу вида "episode:…:…:…".
 * null, если ключ не разобран или эпизод не найден.
 */
suspend fun Repository.episodeForResume(entry: ResumeEntry): PlayableItem? {
    // The key reads "episode:series:season:target"; a season id may hold ':' itself, so the
    // target is the last segment and the season everything between.
    val p = entry.itemKey.split(":")
    if (p.size < 4 || p[0] != "episode") return null
    val serverId = p[1]
    val seasonParentId = p.subList(2, p.size - 1).joinToString(":")
    val targetSeason = p.last()
    // Cancellation is rethrown so coroutine cancellation still propagates; any other failure
    // counts as no seasons.
    val seasons = try { seasons(serverId, null) } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        emptyList()
    }
    if (seasons.isEmpty()) return null
    // The season whose id equals the key's parent is tried first; the rest keep their original
    // order.
    val ordered = (seasons.filter { it.id == seasonParentId } + seasons.filter { it.id != seasonParentId })
    for (season in ordered) {
        val eps = try { episodes(serverId, season, null) } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyList()
        }
        // Match the first series number as text, then the episode id; with no match, try the next
        // season.
        val ep = eps.firstOrNull { it.seriesNumbers.firstOrNull()?.toString() == targetSeason }
            ?: eps.firstOrNull { it.id == targetSeason }
            ?: continue
        return PlayableItem(
            id = ep.id,
            title = entry.name,
            programmeTitle = season.name.ifBlank { null },
            cmd = ep.cmd.ifBlank { season.cmd }.ifBlank { entry.cmd },
            live = false,
            episode = ep.seriesNumbers.firstOrNull() ?: targetSeason.toIntOrNull(),
            poster = ep.poster ?: entry.poster,
            adult = entry.adult,
            lookupIds = listOfNotNull(ep.videoId, ep.id.takeIf { id -> id.isNotBlank() && id.all { it.isDigit() } }, season.videoId, season.id, serverId).distinct(),
            resumeKey = entry.itemKey,
        )
    }
    return null
}
