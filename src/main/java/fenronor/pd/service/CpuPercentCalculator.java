package fenronor.pd.service;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * CPU time of this process and of the whole device since the last clearHistory, read from /proc
 * (clock ticks of 10 ms), and the rank of this process among the processes it can see.
 */
public class CpuPercentCalculator {

	private static final long MS_PER_TICK = 10;

	public long mSelfUsage = 0, mCurrentCpuTime = 0, mRank = 0;
	public String mStatusString = "";

	private long mSelfTicks = -1, mSelfBase = -1, mTotalBase = -1;

	public CpuPercentCalculator(Context context) {
	}

	// Process time in ticks from a /proc/<pid>/stat line: utime and stime follow the name in brackets.
	private static long processTicks(File stat) throws IOException {
		String line = new String(Files.readAllBytes(stat.toPath()));
		String[] f = line.substring(line.lastIndexOf(')') + 2).trim().split("\\s+");
		return Long.parseLong(f[11]) + Long.parseLong(f[12]);
	}

	public void updatePidInfo() {
		try {
			mSelfTicks = processTicks(new File("/proc/self/stat"));
			if (mSelfBase < 0) mSelfBase = mSelfTicks;
			mSelfUsage = (mSelfTicks - mSelfBase) * MS_PER_TICK;
			int rank = 1;
			File[] procs = new File("/proc").listFiles();
			for (int i = 0; procs != null && i < procs.length; i++) {
				if (!procs[i].getName().matches("\\d+")) continue;
				try {
					if (processTicks(new File(procs[i], "stat")) > mSelfTicks) rank++;
				} catch (Exception e) { }
			}
			mRank = rank;
		} catch (Exception e) {
			mStatusString = "Cpu: no process info";
		}
	}

	public void updateCpuInfo() {
		try {
			String[] f = Files.readAllLines(new File("/proc/stat").toPath()).get(0).trim().split("\\s+");
			long total = 0;
			for (int i = 1; i < f.length; i++) total += Long.parseLong(f[i]);
			if (mTotalBase < 0) mTotalBase = total;
			mCurrentCpuTime = (total - mTotalBase) * MS_PER_TICK;
			mStatusString = "Cpu: self=" + mSelfUsage + "ms total=" + mCurrentCpuTime + "ms ("
					+ (mCurrentCpuTime > 0 ? 100 * mSelfUsage / mCurrentCpuTime : 0) + "%) rank=" + mRank;
		} catch (Exception e) {
			mStatusString = "Cpu: no device info";
		}
	}

	public void clearHistory() {
		mSelfBase = mTotalBase = -1;
		mSelfUsage = mCurrentCpuTime = 0;
	}
}
