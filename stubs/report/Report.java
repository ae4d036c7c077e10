// Stand-in for the crash report model's ProcessDetails (not served by any registry): a plain value
// with a builder, under the name ProcessInspector imports.
package report;

/**
 * Each Builder setter stores one field and returns the same builder for chaining; build copies the
 * four fields into an immutable ProcessDetails, and any field never set keeps its Java default:
 * null name, zero pid and importance, and false.
 */
public final class Report {
    public static final class Session {
        public static final class Event {
            public static final class App {
                public static final class ProcessDetails {
                    private final String processName;
                    private final int pid;
                    private final int importance;
                    private final boolean defaultProcess;

                    private ProcessDetails(Builder builder) {
                        processName = builder.processName;
                        pid = builder.pid;
                        importance = builder.importance;
                        defaultProcess = builder.defaultProcess;
                    }

                    public static Builder builder() {
                        return new Builder();
                    }

                    public String getProcessName() {
                        return processName;
                    }

                    public int getPid() {
                        return pid;
                    }

                    public int getImportance() {
                        return importance;
                    }

                    public boolean isDefaultProcess() {
                        return defaultProcess;
                    }

                    public static final class Builder {
                        private String processName;
                        private int pid;
                        private int importance;
                        private boolean defaultProcess;

                        public Builder setProcessName(String processName) {
                            this.processName = processName;
                            return this;
                        }

                        public Builder setPid(int pid) {
                            this.pid = pid;
                            return this;
                        }

                        public Builder setImportance(int importance) {
                            this.importance = importance;
                            return this;
                        }

                        public Builder setDefaultProcess(boolean defaultProcess) {
                            this.defaultProcess = defaultProcess;
                            return this;
                        }

                        public ProcessDetails build() {
                            return new ProcessDetails(this);
                        }
                    }
                }
            }
        }
    }
}
