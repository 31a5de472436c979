package fetching

// Type 4 only casts its target to this type.
interface Fetcher
