// Stand-in for ExoPlayer r1's extractor.Extractor: a container parser. Callers pass none (the
// player here does not parse containers), so the type has no members.
package com.google.android.exoplayer.extractor;

public interface Extractor {
}
