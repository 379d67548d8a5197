package com.solsavia.stuntmountain.community;

import com.solsavia.stuntmountain.level.ILevelList;
import com.solsavia.stuntmountain.level.Level;

import java.util.List;

/** Advances through a fixed ordered list of community levels. */
public class CommunityLevelList implements ILevelList {

	private final List<Level> levels;

	public CommunityLevelList(List<Level> levels) {
		this.levels = levels;
	}

	@Override
	public Level getNextLevel(Level currentLevel) {
		if (levels == null) {
			return null;
		}
		int idx = indexOf(currentLevel);
		// The last level, or one not in the list, has no next level.
		if (idx >= 0 && idx < levels.size() - 1) {
			return levels.get(idx + 1);
		}
		return null;
	}

	@Override
	public boolean hasNextLevel(Level currentLevel) {
		if (levels == null) {
			return false;
		}
		int idx = indexOf(currentLevel);
		return idx >= 0 && idx < levels.size() - 1;
	}

	// Matches by courseId when the level has one, otherwise falls back to list equality.
	private int indexOf(Level currentLevel) {
		// Without a courseId, lookup relies on Level's equals, which defaults to identity unless
		// overridden.
		if (currentLevel == null || currentLevel.courseId == null) {
			return levels.indexOf(currentLevel);
		}
		for (int i = 0; i < levels.size(); i++) {
			// The first entry with a matching courseId wins, so duplicate ids always resolve to
			// the earliest position.
			if (currentLevel.courseId.equals(levels.get(i).courseId)) {
				return i;
			}
		}
		return -1;
	}
}
