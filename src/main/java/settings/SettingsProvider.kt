package settings

// The settings that a crash controller handles errors with.
interface SettingsProvider
