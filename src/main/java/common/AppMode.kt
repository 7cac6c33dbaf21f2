package common

/** GROUP_ONLY shows the group's accounts alone; GROUP_AND_PETS loads the group's pets too. */
enum class AppMode {
    GROUP_ONLY, GROUP_AND_PETS
}
