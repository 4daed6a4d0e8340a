#!/bin/sh
# Stand-in for the ZKBioSecurity server's startserver.bat (a host program that is not rebuilt here).
echo "ZKBioSecurity server started"
